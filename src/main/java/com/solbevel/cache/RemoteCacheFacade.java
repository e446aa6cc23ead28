/*
 * Client-side facade over a remote cache service reached through RMI. Each public call first
 * resolves a live service stub by walking a shared list of registry URLs, then forwards the call
 * to it. Receive calls go through executeReceiveMethod, which, by the remoteLock flag, either
 * calls the plain remote method once or calls its Lazy variant in a sleep-and-retry loop bounded
 * by REQUEST_MAX_WAITING_TIME. All configuration is static and so shared by every instance, and
 * ThreadClientConfiguration rewrites the URL list and the lock flag at runtime while holding the
 * list's monitor.
 */
package com.solbevel.cache;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoteCacheFacade implements IRemoteCacheService {

	static Logger logger = Logger.getLogger(RemoteCacheFacade.class);

	/**
	 * Registry URLs in the order they are tried; only the host and port of each one are used for
	 * the lookup. Its monitor guards the position update in getRemoteService and the contents swap
	 * done by ThreadClientConfiguration.
	 */
	static List<String> remoteCacheURLs = new ArrayList<String>(); 
	
	/**
	 * Name bound in each registry, looked up on every call to getRemoteService.
	 */
	static String remoteCacheServiceName;
	
	/**
	 * Index to try first on the next lookup. It is replaced only after a failed URL and left alone
	 * on success, so a later call starts at the URL that last answered.
	 */
	static Integer currentURLPosition = new Integer(0);

	/**
	 * False means lock on client: receive calls use the Lazy methods and retry on request. True
	 * means the plain remote method is called once.
	 */
	static boolean remoteLock = false;
	
	// El tiempo máximo que estaremos esperando una petición de devolución de resultado.
	// Sobre todo evitar esperas demasiado largas en llamadas a la caché con lock on client.
	public static int REQUEST_MAX_WAITING_TIME = 30000;
	
	/**
	 * Tries URLs starting at currentURLPosition (at 0 when a reload has left fewer URLs), wrapping
	 * to 0, and stops when this call's own position returns to where it started. Example: with three
	 * URLs and a start at 1, it tries 1, 2 and 0. With no URLs it throws
	 * ConnectionTimeoutRemoteException without trying any.
	 */
	IRemoteCacheServiceLazy getRemoteService() throws RemoteException {
		IRemoteCacheServiceLazy result = null;
		int primerIntento = currentURLPosition < remoteCacheURLs.size() ? currentURLPosition : 0;
		int posicion = primerIntento;
		boolean continuar = (remoteCacheURLs != null && remoteCacheURLs.size() > 0);
		while (result == null && continuar) {
			URI uri = null;
			try {
				// Any exception here, such as a malformed URI, an unreachable registry, a missing
				// name or a stub that does not implement the Lazy interface, is only logged, and
				// the loop moves on to the next URL.
				uri = new URI(remoteCacheURLs.get(posicion));
				String hostName = uri.getHost();
				int port = uri.getPort();
				Registry registry = LocateRegistry.getRegistry(hostName, port);
				result = (IRemoteCacheServiceLazy) registry.lookup(remoteCacheServiceName);
			} catch (Exception ex) {
				logger.warn("Error intentando conectar a " + uri + ": " + ex.getMessage());
				if (logger.isDebugEnabled()) {
					logger.debug("Error intentando conectar a " + uri, ex);
				}
			} 
			finally {
				if (result == null) {
					// Fallo de comunicación. Intentar la siguiente URL.
					synchronized (remoteCacheURLs) {
						posicion = posicion+1;
						if (posicion>=remoteCacheURLs.size()) {
							posicion = 0;
						}
						currentURLPosition = new Integer(posicion);
						// Stops once the position wraps back to this call's start; with one URL a
						// failure wraps to 0 and ends the loop at once. The second test covers a
						// reload that shrank the list below the start index, which the position
						// could otherwise never reach again.
						continuar = primerIntento!=posicion && primerIntento<remoteCacheURLs.size();
					}
				}
			}
		}
		if (result==null) {
			// Reached when the list was empty or every URL failed in this pass.
			throw new ConnectionTimeoutRemoteException();
		}
		return result;
	}
	
	/**
	 * Selects which remote overload to call: the same value picks the plain method on the
	 * server-lock path and its Lazy counterpart on the client-lock path.
	 */
	enum TipoPeticion {
		tpReceiveRequest,
		tpReceiveRequest_timeout,
		tpReceiveRequest_value,
		tpReceiveRequest_value_timeout,
		tpReceiveRequest_nolock
	}
	
	@Override
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		// The no-timeout overloads pass 0 as the timeout, and the dispatch ignores it because it
		// calls the remote overload that takes no timeout.
		return (CachedEntity<String>) executeReceiveMethod(TipoPeticion.tpReceiveRequest, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, 0);
	}
	
	@Override
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return (CachedEntity<String>) executeReceiveMethod(TipoPeticion.tpReceiveRequest_timeout, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
	}

	@Override
	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException {
		return (String) executeReceiveMethod(TipoPeticion.tpReceiveRequest_value, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, 0);
	}
	
	@Override
	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return (String) executeReceiveMethod(TipoPeticion.tpReceiveRequest_value_timeout, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
	}
	
	@Override
	public CachedEntity<String> receiveRequestNoLock(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		return (CachedEntity<String>) executeReceiveMethod(TipoPeticion.tpReceiveRequest_nolock, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
	}

	protected Object executeReceiveMethod(TipoPeticion tipoPeticion, String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		// Resolving the stub first means both lock modes fail with
		// ConnectionTimeoutRemoteException before any request is sent when no server answers.
		// remoteLock is read on each call, so a reload takes effect on the next request.
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		
		Object result = null;
		
		if (isRemoteLock()) {
			// En el caso de lock en el servidor se utilizan los mismos métodos del objeto RemoteCacheService.
			logger.debug("Lock on server: " + cacheKey);
			result = executeReceiveMethodLockOnServer(remoteService, tipoPeticion, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
		} else {
			// En el caso de lock on client se utilizan los métodos "Lazy"; mientras el servidor 
			// responda con LazyRemoteException se reintenta tras la pausa indicada.
			logger.debug("Lock on client: " + cacheKey);
			result = executeReceiveMethodLazy(remoteService, tipoPeticion, sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
		}
		
		return result;
	
	}
	/**
	 * En el caso de lock en el servidor se utilizan los mismos métodos del objeto RemoteCacheService.
	 */
	protected Object executeReceiveMethodLockOnServer(IRemoteCacheServiceLazy remoteService, TipoPeticion tipoPeticion, String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		Object result = null;
		switch (tipoPeticion) {
		case tpReceiveRequest:
			result = remoteService.receiveRequest(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate);
			break;
		case tpReceiveRequest_timeout:
			result = remoteService.receiveRequest(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
			break;
		case tpReceiveRequest_value:
			result = remoteService.receiveRequestValue(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate);
			break;
		case tpReceiveRequest_value_timeout:
			result = remoteService.receiveRequestValue(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
			break;
		case tpReceiveRequest_nolock:
			result = remoteService.receiveRequestNoLock(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
			break;
		default:
			// Reached only by a TipoPeticion value with no case here, which then fails instead of
			// returning null.
			throw new RemoteException("Not implemented: " + tipoPeticion);
		}
		
		return result;
	}

	/**
	 * En el caso de lock on client se utilizan los métodos "Lazy". Mientras el servidor 
	 * responda con una LazyRemoteException se espera el tiempo indicado y se reintenta, 
	 * hasta un máximo de REQUEST_MAX_WAITING_TIME.
	 */
	protected Object executeReceiveMethodLazy(IRemoteCacheServiceLazy remoteService, TipoPeticion tipoPeticion, String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException {
		Object result = null;
		boolean continuar = true;
		// Start of the overall wait budget, in wall-clock milliseconds, so that it can be compared
		// directly with REQUEST_MAX_WAITING_TIME.
		long requestTime = new Date().getTime();
		do {
			try {
				switch (tipoPeticion) {
				case tpReceiveRequest:
					result = remoteService.receiveRequestLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate);
					break;
				case tpReceiveRequest_timeout:
					result = remoteService.receiveRequestLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
					break;
				case tpReceiveRequest_value:
					result = remoteService.receiveRequestValueLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate);
					break;
				case tpReceiveRequest_value_timeout:
					result = remoteService.receiveRequestValueLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
					break;
				case tpReceiveRequest_nolock:
					result = remoteService.receiveRequestNoLockLazy(sysCod, webCod, cacheKey, origen, destino, fecha, isAffiliate, timeout);
					break;
				default:
					// Thrown inside the try, so the catch below receives it; it has no cause, so
					// it is rethrown unchanged.
					throw new RemoteException("Not implemented: " + tipoPeticion);
				}
				continuar = false;
			} catch (RemoteException ex) {
				// Only a LazyRemoteException carried as the cause of the received RemoteException
				// means wait and retry. Any other RemoteException propagates at once, including a
				// LazyRemoteException that arrives directly with no cause.
				if (ex.getCause() instanceof LazyRemoteException) {
					LazyRemoteException lazyRemoteException = (LazyRemoteException) ex.getCause();
					long retryTime = lazyRemoteException.getRetryTime();
					try {
						logger.debug("Pausa de " + retryTime + "ms antes del siguiente intento para " + cacheKey + " / " + tipoPeticion);
						// Sleeps the retry time given by the server, in milliseconds, before
						// calling the same Lazy method again.
						Thread.sleep(retryTime);
					} catch (InterruptedException e) {
						logger.error("Error en la pausa", ex);
						// An interrupted pause ends the whole wait as a TimeoutRemoteException.
						throw new TimeoutRemoteException();
					}
				} else {
					logger.debug("No es LazyException: " + ex.getCause() + ". " + cacheKey);
					throw ex;
				}
			}
			// Checked only after a pause, so the total wait can exceed the limit by up to one
			// retry time. Example: with a limit of 30000 and a retry time of 1000, the loop stops
			// after roughly 31 pauses and returns null instead of throwing.
			if (continuar && (new Date().getTime()-requestTime)>REQUEST_MAX_WAITING_TIME) {
				// Hemos sobrepasado el tiempo máximo de espera
				logger.warn("[executeReceiveMethodLazy]Sobrepasamos espera: " + requestTime + " new Date().getTime()-requestTime: " + (new Date().getTime()-requestTime) + " REQUEST_MAX_WAITING_TIME:" + REQUEST_MAX_WAITING_TIME);
				continuar = false;
			}
		} while (result == null && continuar);
		
		return result;
	}
	
	@Override
	public void setResult(String sysCod, String cacheKey, String result) throws RemoteException {
		// This and the remaining forwards have no lock-mode handling or retry, and each one
		// resolves a stub afresh through getRemoteService.
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		remoteService.setResult(sysCod, cacheKey, result);
	}

	@Override
	public void setResult(String sysCod, String cacheKey, String result, long timeOut) throws RemoteException {
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		remoteService.setResult(sysCod, cacheKey, result, timeOut);
	}
	
	@Override
	public CachedEntity<?> getCacheValue(String cacheName, Serializable cacheKey) throws RemoteException {
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		return remoteService.getCacheValue(cacheName, cacheKey);
	}
	
	@Override
	public CachedEntity<?> getCacheValueSyscod(String sysCod, Serializable cacheKey) throws RemoteException {
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		return remoteService.getCacheValueSyscod(sysCod, cacheKey);
	}
	
	@Override
	public void setCache(String cacheName, Serializable cacheKey, Serializable value, long ttlMillis) throws RemoteException {
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		remoteService.setCache(cacheName, cacheKey, value, ttlMillis);
	}
	
	public static String getRemoteCacheServiceName() {
		return remoteCacheServiceName;
	}

	/**
	 * Although this is an instance method, it sets the static name that every instance uses.
	 */
	public void setRemoteCacheServiceName(String remoteCacheServiceName) {
		RemoteCacheFacade.remoteCacheServiceName = remoteCacheServiceName;
	}

	/**
	 * Returns the shared list itself rather than a copy; ThreadClientConfiguration clears and
	 * refills it through this reference.
	 */
	public static List<String> getRemoteCacheURLs() {
		return remoteCacheURLs;
	}

	/**
	 * Appends to the list rather than replacing it. The argument is split on ';', each part is
	 * trimmed and blank parts are skipped, so "a; ;b " adds "a" and "b" after any existing URLs. A
	 * null argument adds nothing.
	 */
	public static void setRemoteCacheURLs(String remoteCacheURL) {
		if (remoteCacheURL != null) {
			String[] urls = remoteCacheURL.split(";");
			for (int i = 0; i < urls.length; i++) {
				if (urls[i] != null && urls[i].trim().length()>0) {
					remoteCacheURLs.add(urls[i].trim());
				}
			}
		}
	}

	public static boolean isRemoteLock() {
		return remoteLock;
	}

	public static void setRemoteLock(boolean remoteLock) {
		RemoteCacheFacade.remoteLock = remoteLock;
	}
	
	@Override
	public void addAlertFlightRecommendation(String origen,  String destino, Date fechaIda, Date fechaVuelta, Integer adultos, Integer ninos, Integer bebes, Boolean residente, String tipo, String clase, BigDecimal precio) throws RemoteException {
		IRemoteCacheServiceLazy remoteService = getRemoteService();
		remoteService.addAlertFlightRecommendation(origen, destino, fechaIda, fechaVuelta, adultos, ninos, bebes, residente, tipo, clase, precio);
	}
}
