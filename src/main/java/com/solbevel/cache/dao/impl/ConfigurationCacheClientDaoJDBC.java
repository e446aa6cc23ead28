/*
 * Reads central-cache settings from the GEN_PARAMS key/value table through Spring's JdbcTemplate,
 * using one parameterized query for every lookup. The server list is read in two steps: one row
 * names the parameters that hold the servers, then each named row is read in turn. A missing row
 * is logged and replaced by a default instead of being thrown.
 */
package com.solbevel.cache.dao.impl;

import com.solbevel.cache.dao.ConfigurationCacheClientDao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

public class ConfigurationCacheClientDaoJDBC extends SimpleJdbcDaoSupport implements ConfigurationCacheClientDao {

    static final String GENPARAMS_VARIABLE_SERVERS = "CENTRALCACHESERVERS";
    static final String GENPARAMS_VARIABLE_LOCKONSERVER = "CENTRALCACHELOCKONSERVER";
    /**
     * Expects exactly one row per key: zero rows raise EmptyResultDataAccessException, which both
     * methods catch, while other data access errors escape to the caller.
     */
    static final String SQL_SELECT_GENPARAMS_RECORD = "SELECT PRM_VALOR FROM GEN_PARAMS WHERE PRM_PARAM=?";

    @Override
    public List<String> getServers() throws Exception {
        List<String> result = new ArrayList<String>();
        JdbcTemplate template = getJdbcTemplate();
        try {
            String serverListVariableNames = template.queryForObject(SQL_SELECT_GENPARAMS_RECORD,
                    new Object[]{GENPARAMS_VARIABLE_SERVERS},
                    String.class);
            if (serverListVariableNames != null) {
                // For example, "SRV_A;SRV_B" leads to two further lookups, and split drops any
                // trailing empty pieces.
                String[] serverList = serverListVariableNames.split(";");
                for (int i = 0; i < serverList.length; i++) {
                    // A failure for one name is logged and skipped, so one bad entry does not
                    // remove the other servers from the list.
                    try {
                        String serverName = template.queryForObject(SQL_SELECT_GENPARAMS_RECORD,
                                new Object[]{serverList[i]},
                                String.class);
                        // A NULL value in the row is added to the list as null.
                        result.add(serverName);
                    } catch (Exception ex) {
                        logger.error("Error accediendo la informaci\u00f3n del servidor " + serverList[i] + " en GEN_PARAMS", ex);
                    }
                }
            }
        } catch (EmptyResultDataAccessException ex) {
            logger.warn("No se ha configurado el listado de servidores de cach\u00e9 central: Par\u00e1metro " + GENPARAMS_VARIABLE_SERVERS + " en GEN_PARAMS");
        }
        return result;
    }

    @Override
    public boolean isRemoteLock() throws Exception {
        boolean result = false;
        JdbcTemplate template = getJdbcTemplate();
        try {
            String strLockOnServer = template.queryForObject(SQL_SELECT_GENPARAMS_RECORD,
                    new Object[]{GENPARAMS_VARIABLE_LOCKONSERVER},
                    String.class);
            // Only "S", in either case, turns locking on; NULL, any other value or a missing row
            // gives false.
            result = (strLockOnServer != null && strLockOnServer.equalsIgnoreCase("S"));
        } catch (EmptyResultDataAccessException ex) {
            logger.warn("No se ha configurado si el 'LOCK' est\u00e1 en el servidor o en el cliente de cach\u00e9 o en el cliente. Par\u00e1metro " + GENPARAMS_VARIABLE_LOCKONSERVER + " en GEN_PARAMS");
        }
        return result;
    }
}
