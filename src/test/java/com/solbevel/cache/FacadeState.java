package com.solbevel.cache;

/**
 * Devuelve el estado estático de RemoteCacheFacade a sus valores iniciales entre tests.
 */
class FacadeState {

	static void reset() {
		RemoteCacheFacade.remoteCacheURLs.clear();
		RemoteCacheFacade.currentURLPosition = new Integer(0);
		RemoteCacheFacade.remoteLock = false;
		RemoteCacheFacade.remoteCacheServiceName = null;
		RemoteCacheFacade.REQUEST_MAX_WAITING_TIME = 30000;
	}
}
