/*
 * Static factory that hands out Spring request factories backed by Apache HttpComponents.
 */
package com.pg.httpclient.util;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	private HttpClientUtil() {
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		// Each call returns a new factory with default settings; nothing is shared or cached.
		return new HttpComponentsClientHttpRequestFactory();
	}
}
