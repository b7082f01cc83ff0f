/*
 * Connects to the development server when the tester property is set, otherwise the main server,
 * through the first proxy the default selector gives for that URL, and logs the response code; any
 * failure, timeout included, becomes a warning.
 */
package com.wellarel.commons.proxy;

import com.wellarel.commons.updater.FastLogger;
import com.wellarel.commons.updater.Updater;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that the update server answers through the configured proxy and logs the outcome;
 * an unreachable server is logged, not thrown.
 */
public class ProxyTest {

	/**
	 * Milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 4000;

	public static void TestServerConnection() {
		Logger logger = FastLogger.getLogger();
		String server = (System.getProperty(Updater.TESTER) != null) ? Updater.DEV_HTTP_SERVER : Updater.HTTP_SERVER;
		try {
			URL url = new URL(server);
			Proxy proxy = ProxyConfig.getProxyInfo().getProxy(url.toURI());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request and waits for the answer.
			logger.info(MessageFormat.format("Update server {0} answered {1} (proxy: {2})", server, conn.getResponseCode(), proxy));
			conn.disconnect();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageFormat.format("Update server {0} is not reachable", server), e);
		}
	}

}
