/*
 * Timer task that reloads the central cache client settings: it reads the server URL list and the
 * lock mode from ConfigurationCacheClientDao and installs them in RemoteCacheFacade's static
 * state. Exceptions are caught and logged, so a failure does not reach the Timer thread, which
 * would otherwise stop running its tasks.
 */
package com.solbevel.cache;

import com.solbevel.cache.dao.ConfigurationCacheClientDao;

import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ThreadClientConfiguration extends TimerTask {

	static Logger logger = Logger.getLogger(ThreadClientConfiguration.class);

	ConfigurationCacheClientDao configurationCacheClientDao;
	
	@Override
	public void run() {
		try {
			logger.info("Cargando la configuración del servicio de caché central");
			List<String> servers = configurationCacheClientDao.getServers();
			boolean lockOnServer = configurationCacheClientDao.isRemoteLock();
			// The DAO is queried before locking, so the lock is held only for the swap. Taking the
			// URL list's monitor keeps getRemoteService's position update from interleaving with
			// the clear and refill.
			synchronized (RemoteCacheFacade.remoteCacheURLs) {
				RemoteCacheFacade.getRemoteCacheURLs().clear();
				RemoteCacheFacade.getRemoteCacheURLs().addAll(servers);
				RemoteCacheFacade.setRemoteLock(lockOnServer);
			}
			logger.info("Finalizada la configuración del cliente de caché central: LockOnServer: " + lockOnServer + ". Servidores: " + servers);
		} catch (Exception ex) {
			logger.error("Error cargando la configuración", ex);
		}
	}

	public ConfigurationCacheClientDao getConfigurationCacheClientDao() {
		return configurationCacheClientDao;
	}

	public void setConfigurationCacheClientDao(
			ConfigurationCacheClientDao configurationCacheClientDao) {
		this.configurationCacheClientDao = configurationCacheClientDao;
	}

}
