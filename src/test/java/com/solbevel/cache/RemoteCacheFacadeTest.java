/*
 * Integration tests for RemoteCacheFacade against an in-memory CentralCacheServer published over
 * RMI on a free loopback port. The facade's URL list, position, lock mode, service name and
 * maximum wait are static, so FacadeState resets them around every test, and each test gets a new
 * server. A single-thread executor acts as a second client, so one caller can hold a key while
 * another waits.
 */
package com.solbevel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import centralcache.CentralCacheServer;

public class RemoteCacheFacadeTest {

	static final String SYSCOD = "ES";
	static final String KEY = "MAD-BCN-2026-12-24";

	CentralCacheServer server;
	int port;
	RemoteCacheFacade facade = new RemoteCacheFacade();
	ExecutorService otherCaller = Executors.newSingleThreadExecutor();
	Date fecha = new Date();

	/**
	 * Binding port 0 lets the OS pick an unused port, and closing it leaves a port where nothing
	 * listens, which the tests use as a dead server URL.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Before
	public void setUp() throws Exception {
		FacadeState.reset();
		port = freePort();
		server = CentralCacheServer.start(port);
		facade.setRemoteCacheServiceName(IRemoteCacheService.SERVICENAME);
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:" + port);
	}

	@After
	public void tearDown() throws Exception {
		otherCaller.shutdownNow();
		server.stop();
		FacadeState.reset();
	}

	Future<String> otherCallerAsksValue() {
		return otherCaller.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Runs on the other thread with a 10000 ms key time, so it can stay pending while
				// the test's own thread holds the key.
				return facade.receiveRequestValue(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false, 10000);
			}
		});
	}

	@Test(timeout = 10000)
	public void lookupFailsOverToTheNextUrlAndFailsWhenNoneAnswers() throws Exception {
		RemoteCacheFacade.getRemoteCacheURLs().clear();
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:" + freePort());
		try {
			facade.getCacheValue("tarifas", "k");
			fail("sin servidor");
		} catch (ConnectionTimeoutRemoteException expected) {
		}

		// The live URL is added after the dead one without clearing the list, so this read must
		// get past the failing first entry to return v.
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:" + port);
		facade.setCache("tarifas", "k", "v", 60000);
		assertEquals("v", facade.getCacheValue("tarifas", "k").getCachedObject());

		// La recarga deja un solo servidor, caído, mientras la posición actual es la 1.
		RemoteCacheFacade.getRemoteCacheURLs().clear();
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:" + freePort());
		try {
			facade.getCacheValue("tarifas", "k");
			fail("sin servidor tras la recarga");
		} catch (ConnectionTimeoutRemoteException expected) {
		}
	}

	@Test(timeout = 30000)
	public void concurrentCallersFailingOverAllReachTheWorkingUrl() throws Exception {
		RemoteCacheFacade.getRemoteCacheURLs().clear();
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:" + freePort() + ";rmi://localhost:" + freePort() + ";rmi://localhost:" + port);
		facade.setCache("tarifas", "k", "v", 60000);
		ExecutorService callers = Executors.newFixedThreadPool(8);
		try {
			for (int ronda = 0; ronda < 20; ronda++) {
				// Resetting the shared position each round makes all eight callers, released
				// together by the latch, start at a dead URL and fail over at the same moment.
				RemoteCacheFacade.currentURLPosition = 0;
				final CountDownLatch salida = new CountDownLatch(1);
				List<Future<Object>> calls = new ArrayList<Future<Object>>();
				for (int i = 0; i < 8; i++) {
					calls.add(callers.submit(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							salida.await();
							return facade.getCacheValue("tarifas", "k").getCachedObject();
						}
					}));
				}
				salida.countDown();
				for (Future<Object> call : calls) {
					assertEquals("v", call.get());
				}
			}
		} finally {
			callers.shutdownNow();
		}
	}

	@Test
	public void lockOnServerMakesTheSecondCallerWaitForTheResult() throws Exception {
		// The first request finds no entry and no holder, so the server records the key for its
		// default 30000 ms and returns null. The second caller then blocks inside the server's
		// wait until setResult calls notifyAll.
		RemoteCacheFacade.setRemoteLock(true);
		// Con lock en el servidor la espera no depende del máximo del cliente.
		RemoteCacheFacade.REQUEST_MAX_WAITING_TIME = 100;
		assertNull(facade.receiveRequest(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false));

		Future<String> second = otherCallerAsksValue();
		Thread.sleep(300);
		assertFalse(second.isDone());
		facade.setResult(SYSCOD, KEY, "vuelos");
		assertEquals("vuelos", second.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void lockOnClientRetriesUntilTheResultOrTheMaximumWait() throws Exception {
		// Lock mode is off after the reset, yet the test expects this call to return null and
		// leave the key held, so the second caller gets nothing before setResult.
		assertNull(facade.receiveRequest(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false, 10000));

		Future<String> second = otherCallerAsksValue();
		Thread.sleep(300);
		assertFalse(second.isDone());
		facade.setResult(SYSCOD, KEY, "vuelos", 60000);
		assertEquals("vuelos", second.get(5, TimeUnit.SECONDS));

		// The first call on key otra takes it for 10000 ms, so the second finds it held. The test
		// expects null after 300 to 5000 ms, which shows the client stops at
		// REQUEST_MAX_WAITING_TIME rather than waiting out the hold.
		RemoteCacheFacade.REQUEST_MAX_WAITING_TIME = 300;
		assertNull(facade.receiveRequestValue(SYSCOD, "web", "otra", "MAD", "BCN", fecha, false, 10000));
		long start = System.currentTimeMillis();
		assertNull(facade.receiveRequestValue(SYSCOD, "web", "otra", "MAD", "BCN", fecha, false, 10000));
		long waited = System.currentTimeMillis() - start;
		assertTrue("espera " + waited, waited >= 300 && waited < 5000);
	}

	@Test(timeout = 10000)
	public void noLockRequestDoesNotTakeTheKey() throws Exception {
		RemoteCacheFacade.setRemoteLock(true);
		// The server returns null here without recording a holder, even in server-lock mode.
		assertNull(facade.receiveRequestNoLock(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false, 60000));
		// Si la petición anterior hubiera tomado la clave, esta esperaría 60 s.
		assertNull(facade.receiveRequest(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false, 60000));

		facade.setResult(SYSCOD, KEY, "vuelos");
		// setResult without a timeOut keeps the entry for the server's default 600000 ms, so it is
		// still fresh on this read.
		assertEquals("vuelos", facade.receiveRequestNoLock(SYSCOD, "web", KEY, "MAD", "BCN", fecha, false, 60000).getCachedObject());
	}

	@Test
	public void namedAndPortalCachesReturnWhatWasStored() throws Exception {
		// The Integer key 7 works because any Serializable key is accepted. Key 8 was never
		// stored, so its read is null.
		facade.setCache("tarifas", 7, new BigDecimal("99.95"), 60000);
		assertEquals(new BigDecimal("99.95"), facade.getCacheValue("tarifas", 7).getCachedObject());
		assertNull(facade.getCacheValue("tarifas", 8));

		facade.setResult(SYSCOD, KEY, "vuelos");
		assertEquals("vuelos", facade.getCacheValueSyscod(SYSCOD, KEY).getCachedObject());
	}

	@Test
	public void alertFlightRecommendationReachesTheServer() throws Exception {
		// The null return date appears as vuelta null through string concatenation, and BigDecimal
		// keeps its scale, so the price text is 120.50.
		facade.addAlertFlightRecommendation("MAD", "BCN", fecha, null, 2, 1, 0, Boolean.TRUE, "IDA", "Y", new BigDecimal("120.50"));
		assertEquals(1, server.alerts.size());
		String alert = server.alerts.get(0);
		for (String field : new String[] { "MAD-BCN", "ida " + fecha, "vuelta null", "adultos 2", "niños 1", "bebés 0", "residente true", "tipo IDA", "clase Y", "precio 120.50" }) {
			assertTrue(alert, alert.contains(field));
		}
	}
}
