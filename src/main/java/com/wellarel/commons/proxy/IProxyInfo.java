package com.wellarel.commons.proxy;

import java.net.Proxy;
import java.net.URI;

/**
 * The proxy settings used to reach a server.
 */
public interface IProxyInfo {

	/**
	 * The proxy to open a connection to the given URI through.
	 */
	Proxy getProxy(URI uri);

}
