package com.solbevel.cache.example;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.solbevel.cache.IRemoteCacheService;
import com.solbevel.cache.RemoteCacheFacade;
import com.solbevel.cache.ThreadClientConfiguration;
import com.solbevel.cache.dao.impl.ConfigurationCacheClientDaoJDBC;

/**
 * Ejemplo de programa que usa la librería: configura el cliente desde GEN_PARAMS y pide a la
 * caché central el resultado de una búsqueda, que calcula y guarda si no estaba.
 *
 * Argumentos: URL JDBC, origen, destino y fecha (yyyy-MM-dd).
 */
public class CentralCacheClientExample {

	static final String SYSCOD = "EJEMPLO";
	static final String WEBCOD = "web";
	// Cada cuánto se recarga la configuración.
	static final long CONFIGURATION_PERIOD = 60000;

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Uso: CentralCacheClientExample <url jdbc> <origen> <destino> <yyyy-MM-dd>");
			System.exit(2);
		}
		String origen = args[1];
		String destino = args[2];
		Date fecha = new SimpleDateFormat("yyyy-MM-dd").parse(args[3]);

		ConfigurationCacheClientDaoJDBC dao = new ConfigurationCacheClientDaoJDBC();
		dao.setDataSource(new DriverManagerDataSource(args[0]));
		ThreadClientConfiguration configuration = new ThreadClientConfiguration();
		configuration.setConfigurationCacheClientDao(dao);
		configuration.run();
		new Timer("configuracion-cache", true).schedule(configuration, CONFIGURATION_PERIOD, CONFIGURATION_PERIOD);

		RemoteCacheFacade cache = new RemoteCacheFacade();
		cache.setRemoteCacheServiceName(IRemoteCacheService.SERVICENAME);

		String cacheKey = origen + "-" + destino + "-" + args[3];
		try {
			String value = cache.receiveRequestValue(SYSCOD, WEBCOD, cacheKey, origen, destino, fecha, false);
			if (value == null) {
				// Aquí el programa haría su propia búsqueda.
				value = "Vuelos " + origen + "-" + destino + " del " + args[3] + ", buscados el " + new Date();
				cache.setResult(SYSCOD, cacheKey, value);
				System.out.println("No estaba en la caché central; guardado: " + value);
			} else {
				System.out.println("Desde la caché central: " + value);
			}
		} catch (RemoteException ex) {
			System.err.println("Error con la caché central: " + ex);
			System.exit(1);
		}
	}
}
