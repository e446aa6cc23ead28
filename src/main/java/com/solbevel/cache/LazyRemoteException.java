/*
 * RemoteException carrying a retry time in milliseconds. When it arrives as the cause of a failed
 * Lazy call, the facade sleeps that long and calls again.
 */
package com.solbevel.cache;

import java.rmi.RemoteException;

public class LazyRemoteException extends RemoteException {

	private static final long serialVersionUID = -1739510833813974051L;
	
	public static final String ERRORMESSAGE = "Lazy exception";
	
	private long retryTime = 0;

	public LazyRemoteException(long retryTime) {
		super(ERRORMESSAGE);
		this.retryTime = retryTime;
	}

	public long getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(long retryTime) {
		this.retryTime = retryTime;
	}

}
