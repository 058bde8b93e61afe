/*
 * Returns a new Apache DefaultHttpClient on every call; calls share nothing.
 */
package com.talsavia.pdk.api;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientFactory {
	public static HttpClient create() {
		return new DefaultHttpClient();
	}
}
