/*
 * Stand-in for the central cache server, another program that can't be had here: it is not the
 * real server. It keeps its caches in memory and serves IRemoteCacheServiceLazy over RMI on
 * loopback, for the tests and a local run of the client.
 */
package centralcache;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solbevel.cache.CachedEntity;
import com.solbevel.cache.IRemoteCacheServiceLazy;
import com.solbevel.cache.LazyRemoteException;

public class CentralCacheServer implements IRemoteCacheServiceLazy {

	// Tiempo de vida de setResult sin timeOut.
	static final long DEFAULT_TTL = 600000;
	// Tiempo que el llamante guarda la clave en las peticiones sin timeout.
	static final long DEFAULT_LOCK_TIME = 30000;
	// Pausa que se pide al cliente en las peticiones Lazy.
	static final long RETRY_TIME = 100;

	// Cachés por portal (sysCod), que llena setResult, y cachés con nombre, que llena setCache.
	final Map<String, Map<Serializable, CachedEntity<?>>> portals = new HashMap<String, Map<Serializable, CachedEntity<?>>>();
	final Map<String, Map<Serializable, CachedEntity<?>>> caches = new HashMap<String, Map<Serializable, CachedEntity<?>>>();
	// Fin del tiempo de quien tiene cada clave [sysCod, cacheKey].
	final Map<List<String>, Long> locks = new HashMap<List<String>, Long>();
	public final List<String> alerts = Collections.synchronizedList(new ArrayList<String>());
	Registry registry;

	/**
	 * Crea un registro RMI en el puerto dado y publica el servidor en él con SERVICENAME.
	 */
	public static CentralCacheServer start(int port) throws RemoteException {
		System.setProperty("java.rmi.server.hostname", "localhost");
		CentralCacheServer server = new CentralCacheServer();
		server.registry = LocateRegistry.createRegistry(port);
		server.registry.rebind(SERVICENAME, UnicastRemoteObject.exportObject(server, 0));
		return server;
	}

	public void stop() throws NoSuchObjectException {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
		start(port);
		System.out.println("Servidor de caché central (sustituto) en rmi://localhost:" + port);
		Thread.currentThread().join();
	}

	synchronized CachedEntity<?> fresh(Map<String, Map<Serializable, CachedEntity<?>>> area, String name, Serializable key) {
		Map<Serializable, CachedEntity<?>> cache = area.get(name);
		CachedEntity<?> entity = cache == null ? null : cache.get(key);
		if (entity != null && System.currentTimeMillis() - entity.getCachedDate().getTime() < entity.getTimeOut()) {
			return entity;
		}
		return null;
	}

	synchronized void put(Map<String, Map<Serializable, CachedEntity<?>>> area, String name, Serializable key, CachedEntity<?> entity) {
		area.computeIfAbsent(name, k -> new HashMap<Serializable, CachedEntity<?>>()).put(key, entity);
	}

	/**
	 * Devuelve la entrada vigente. Si no la hay y nadie tiene la clave, el llamante la toma
	 * durante timeout ms (salvo sin lock) y recibe null. Si otro la tiene, se espera al resultado
	 * o al fin de su tiempo; en las peticiones Lazy se pide al cliente que reintente.
	 */
	@SuppressWarnings("unchecked")
	synchronized CachedEntity<String> request(String sysCod, String cacheKey, long timeout, boolean lock, boolean lazy) throws RemoteException {
		List<String> lockKey = Arrays.asList(sysCod, cacheKey);
		while (true) {
			CachedEntity<String> entity = (CachedEntity<String>) fresh(portals, sysCod, cacheKey);
			if (entity != null) {
				return entity;
			}
			long now = System.currentTimeMillis();
			Long holderEnd = locks.get(lockKey);
			if (holderEnd == null || holderEnd <= now) {
				if (lock) {
					locks.put(lockKey, now + timeout);
				}
				return null;
			}
			if (lazy) {
				throw new LazyRemoteException(RETRY_TIME);
			}
			try {
				wait(holderEnd - now);
			} catch (InterruptedException e) {
				throw new RemoteException("Espera interrumpida", e);
			}
		}
	}

	static String value(CachedEntity<String> entity) {
		return entity == null ? null : entity.getCachedObject();
	}

	@Override
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		return request(sysCod, cacheKey, DEFAULT_LOCK_TIME, true, false);
	}

	@Override
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return request(sysCod, cacheKey, timeout, true, false);
	}

	@Override
	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		return value(receiveRequest(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate));
	}

	@Override
	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return value(receiveRequest(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout));
	}

	@Override
	public CachedEntity<String> receiveRequestNoLock(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return request(sysCod, cacheKey, timeout, false, false);
	}

	@Override
	public CachedEntity<String> receiveRequestLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		return request(sysCod, cacheKey, DEFAULT_LOCK_TIME, true, true);
	}

	@Override
	public CachedEntity<String> receiveRequestLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return request(sysCod, cacheKey, timeout, true, true);
	}

	@Override
	public String receiveRequestValueLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		return value(receiveRequestLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate));
	}

	@Override
	public String receiveRequestValueLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return value(receiveRequestLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout));
	}

	@Override
	public CachedEntity<String> receiveRequestNoLockLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return request(sysCod, cacheKey, timeout, false, true);
	}

	@Override
	public void setResult(String sysCod, String cacheKey, String result) {
		setResult(sysCod, cacheKey, result, DEFAULT_TTL);
	}

	/**
	 * Guarda el resultado en la caché del portal, libera la clave y despierta a quien espera.
	 */
	@Override
	public synchronized void setResult(String sysCod, String cacheKey, String result, long timeOut) {
		put(portals, sysCod, cacheKey, new CachedEntity<String>(result, new Date(), timeOut));
		locks.remove(Arrays.asList(sysCod, cacheKey));
		notifyAll();
	}

	@Override
	public CachedEntity<?> getCacheValue(String cacheName, Serializable cacheKey) {
		return fresh(caches, cacheName, cacheKey);
	}

	@Override
	public CachedEntity<?> getCacheValueSyscod(String sysCod, Serializable cacheKey) {
		return fresh(portals, sysCod, cacheKey);
	}

	@Override
	public void setCache(String cacheName, Serializable cacheKey, Serializable value, long ttlMillis) {
		put(caches, cacheName, cacheKey, new CachedEntity<Serializable>(value, new Date(), ttlMillis));
	}

	@Override
	public void addAlertFlightRecommendation(String origen, String destino, Date fechaIda, Date fechaVuelta, Integer adultos, Integer ninos, Integer bebes, Boolean residente, String tipo, String clase, BigDecimal precio) {
		String alert = "Alerta de vuelo: " + origen + "-" + destino + " ida " + fechaIda + " vuelta " + fechaVuelta
				+ " adultos " + adultos + " niños " + ninos + " bebés " + bebes + " residente " + residente
				+ " tipo " + tipo + " clase " + clase + " precio " + precio;
		alerts.add(alert);
		System.out.println(alert);
	}
}
