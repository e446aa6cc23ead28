/*
 * Tests ThreadClientConfiguration and ConfigurationCacheClientDaoJDBC against an H2 GEN_PARAMS
 * table loaded from gen_params.sql, with JdbcTemplate editing rows between calls. run() is
 * expected to copy the DAO's server list and lock mode into RemoteCacheFacade's static state.
 * FacadeState resets that state before and after each test.
 */
package com.solbevel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.solbevel.cache.dao.impl.ConfigurationCacheClientDaoJDBC;

public class ThreadClientConfigurationTest {

	static final String UPDATE_PARAM = "UPDATE GEN_PARAMS SET PRM_VALOR=? WHERE PRM_PARAM=?";
	static final String DELETE_PARAM = "DELETE FROM GEN_PARAMS WHERE PRM_PARAM=?";

	SingleConnectionDataSource dataSource;
	JdbcTemplate jdbc;
	ConfigurationCacheClientDaoJDBC dao;
	ThreadClientConfiguration task;

	@Before
	public void setUp() {
		FacadeState.reset();
		// Una sola conexión: la base en memoria vive lo que dura el test.
		dataSource = new SingleConnectionDataSource("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:gen_params.sql'", true);
		jdbc = new JdbcTemplate(dataSource);
		dao = new ConfigurationCacheClientDaoJDBC();
		dao.setDataSource(dataSource);
		task = new ThreadClientConfiguration();
		task.setConfigurationCacheClientDao(dao);
	}

	@After
	public void tearDown() {
		dataSource.destroy();
		FacadeState.reset();
	}

	@Test
	public void runReplacesServersAndLockModeFromGenParams() {
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:1");
		RemoteCacheFacade.setRemoteLock(true);

		// The seeded server list is expected to replace the earlier URL rather than extend it, and
		// the seeded lock value turns remote lock off.
		task.run();

		assertEquals(Arrays.asList("rmi://localhost:1099"), RemoteCacheFacade.getRemoteCacheURLs());
		assertFalse(RemoteCacheFacade.isRemoteLock());
	}

	@Test
	public void serverListSkipsMissingKeysAndIsEmptyWithoutItsRow() throws Exception {
		// CENTRALCACHESERVERS holds semicolon-separated parameter names. The test expects MISSING,
		// which has no row, to be skipped, while CENTRALCACHESERVER1 resolves to its URL.
		jdbc.update(UPDATE_PARAM, "MISSING;CENTRALCACHESERVER1", "CENTRALCACHESERVERS");
		assertEquals(Arrays.asList("rmi://localhost:1099"), dao.getServers());

		jdbc.update(DELETE_PARAM, "CENTRALCACHESERVERS");
		assertEquals(Collections.emptyList(), dao.getServers());
	}

	@Test
	public void lockOnServerOnlyForSInAnyCase() throws Exception {
		// Lowercase s counts as true, and with the row deleted the flag reads false.
		jdbc.update(UPDATE_PARAM, "s", "CENTRALCACHELOCKONSERVER");
		assertTrue(dao.isRemoteLock());

		jdbc.update(DELETE_PARAM, "CENTRALCACHELOCKONSERVER");
		assertFalse(dao.isRemoteLock());
	}

	@Test
	public void failedReloadKeepsPreviousConfiguration() {
		RemoteCacheFacade.setRemoteCacheURLs("rmi://localhost:1");
		RemoteCacheFacade.setRemoteLock(true);
		// Dropping the table makes every DAO read fail, and run is expected to leave both earlier
		// values in place.
		jdbc.execute("DROP TABLE GEN_PARAMS");

		task.run();

		assertEquals(Arrays.asList("rmi://localhost:1"), RemoteCacheFacade.getRemoteCacheURLs());
		assertTrue(RemoteCacheFacade.isRemoteLock());
	}
}
