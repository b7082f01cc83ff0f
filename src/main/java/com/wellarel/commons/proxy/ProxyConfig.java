package com.wellarel.commons.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The configured proxy: the system proxy settings of the JVM (the default ProxySelector, which
 * follows http.proxyHost and java.net.useSystemProxies), or no proxy.
 */
public class ProxyConfig {

	public static IProxyInfo getProxyInfo() {
		return new IProxyInfo() {
			@Override
			public Proxy getProxy(URI uri) {
				ProxySelector selector = ProxySelector.getDefault();
				// No selector or an empty list means a direct connection; of several proxies only
				// the first is used.
				List<Proxy> proxies = (selector == null) ? null : selector.select(uri);
				return (proxies == null || proxies.isEmpty()) ? Proxy.NO_PROXY : proxies.get(0);
			}
		};
	}

}
