package com.galroto.cubit.api;

import org.apache.commons.httpclient.HttpClient;

/**
 * The HTTP proxy a {@link CubitConnector} sends its requests through.
 *
 */
public class Proxy {

	private String host;
	private int port;

	/**
	 * Creates the proxy settings
	 * 
	 * @param host the proxy host.
	 * @param port the proxy port.
	 */
	public Proxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Makes this proxy the HTTP proxy of the client passed in.
	 * 
	 * @param client
	 */
	public void setProxy(HttpClient client) {
		// This sets the proxy on the client's host configuration, so every later request of that
		// client goes through it.
		client.getHostConfiguration().setProxy(host, port);
	}
}
