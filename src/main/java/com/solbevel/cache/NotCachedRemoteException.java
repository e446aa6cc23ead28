/*
 * RemoteException carrying the fixed message held in ERRORMESSAGE and no other state of its own.
 */
package com.solbevel.cache;

import java.rmi.RemoteException;

public class NotCachedRemoteException extends RemoteException {

	private static final long serialVersionUID = -6926669520538600168L;
	
	public static final String ERRORMESSAGE = "Not cached";
	
	public NotCachedRemoteException() {
		super(ERRORMESSAGE);
	}

}
