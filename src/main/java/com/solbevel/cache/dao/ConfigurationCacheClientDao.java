/*
 * Reads central cache settings: the server list and where locking happens.
 */
package com.solbevel.cache.dao;

import java.util.List;

public interface ConfigurationCacheClientDao {

	List<String> getServers() throws Exception;
	boolean isRemoteLock() throws Exception;
}
