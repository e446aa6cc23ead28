/*
 * RemoteException with a fixed message, thrown by the facade when no configured registry URL
 * yields the cache service.
 */
package com.solbevel.cache;

import java.rmi.RemoteException;

public class ConnectionTimeoutRemoteException extends RemoteException {

	private static final long serialVersionUID = 5846112047198138479L;
	
	public static final String ERRORMESSAGE = "Conection failure";
	
	public ConnectionTimeoutRemoteException() {
		super(ERRORMESSAGE);
	}

}
