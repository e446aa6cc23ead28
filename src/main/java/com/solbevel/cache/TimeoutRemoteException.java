/*
 * RemoteException with the fixed message "Timeout", thrown by the facade when a pause between lazy
 * retries is interrupted.
 */
package com.solbevel.cache;

import java.rmi.RemoteException;

public class TimeoutRemoteException extends RemoteException {

	private static final long serialVersionUID = -1739510833813974051L;
	
	public static final String ERRORMESSAGE = "Timeout";
	
	public TimeoutRemoteException() {
		super(ERRORMESSAGE);
	}

}
