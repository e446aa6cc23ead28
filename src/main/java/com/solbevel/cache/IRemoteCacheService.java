package com.solbevel.cache;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Extends Remote so it can be looked up in an RMI registry. Every method must declare
 * RemoteException, and all arguments and results travel serialized.
 */
public interface IRemoteCacheService extends Remote {
	
	public static final String SERVICENAME = "remoteCacheServiceClient"; 

	/**
	 * The overloads without a timeout are reached only when tpReceiveRequest or
	 * tpReceiveRequest_value is used, and the facade then passes no timeout.
	 */
	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException; 
	
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException; 

	public String receiveRequestValue(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 
	
	public CachedEntity<String> receiveRequest(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 

	/**
	 * With lock on client, the facade calls receiveRequestNoLockLazy instead of this method.
	 */
	public CachedEntity<String> receiveRequestNoLock(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 
	
	/**
	 * The facade calls the setters with a single attempt and no retry. Failover happens only while
	 * locating the registry.
	 */
	public void setResult(String sysCod, String cacheKey, String result) throws RemoteException;
	
	public void setResult(String sysCod, String cacheKey, String result, long timeOut) throws RemoteException;
	
	/**
	 * Obtiene un CachedEntity<?> de la CACHE GENERAL, con el valor cacheKey que se le pasa u null si no existe o ha expirado
	 * Param cacheKey --> Si se trata de una Lista de objetos, su Implements debe ser java.io.Serializable
	 */
	public CachedEntity<?> getCacheValue(String cacheName, Serializable cacheKey) throws RemoteException;
	
	/**
	 * Obtiene un CachedEntity<?> de la CACHE por PORTAL en sysCod, con el valor cacheKey que se le pasa u null si no existe o ha expirado
	 * Param cacheKey --> Si se trata de una Lista de objetos, su Implements debe ser java.io.Serializable
	 */
	public CachedEntity<?> getCacheValueSyscod(String sysCod, Serializable cacheKey) throws RemoteException;
	
	/**
	 * Establece una nueva entrada a la cache con cacheKey como clave.
	 * Param cacheKey --> Si se trata de una Lista de objetos, su Implements debe ser java.io.Serializable
	 */
	public void setCache(String cacheName, Serializable cacheKey, Serializable value, long ttlMillis) throws RemoteException;
	
	public void addAlertFlightRecommendation(String origen, String destino, java.util.Date fechaIda, java.util.Date fechaVuelta, Integer adultos, Integer ninos, Integer bebes, Boolean residente, String tipo, String clase, BigDecimal precio) throws RemoteException;
}
