/*
 * Remote interface adding Lazy counterparts to the parent's receive methods, with the same
 * parameters and return types. The facade calls them when the lock is on the client. While a call
 * fails with a LazyRemoteException as its cause, the facade sleeps that exception's retry time and
 * repeats the same call.
 */
package com.solbevel.cache;

import java.rmi.RemoteException;
import java.util.Date;

public interface IRemoteCacheServiceLazy extends IRemoteCacheService {

	public String receiveRequestValueLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException; 
	
	public CachedEntity<String> receiveRequestLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate) throws RemoteException; 

	public String receiveRequestValueLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 
	
	public CachedEntity<String> receiveRequestLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 

	public CachedEntity<String> receiveRequestNoLockLazy(String sysCod, String webCod, String cacheKey, String origen, String destino, Date fecha, boolean isAffiliate, long timeout) throws RemoteException; 
	
}
