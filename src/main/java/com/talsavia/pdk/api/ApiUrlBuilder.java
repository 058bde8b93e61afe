/*
 * Builds the server's query strings and POST form from alternating names and values, and also
 * builds the unencoded text that requests are signed over. Because join sorts by name, the same
 * fields always come out in the same order. Each URL builder adds sign and sign_type, which the
 * request classes' buildSignData leave out.
 */
package com.talsavia.pdk.api;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class ApiUrlBuilder {
	private static final String BASE = "https://play.gamestore.example/api/v1.1/";

	/**
	 * The name=value pairs sorted by name and joined by &; a null value leaves its pair out. The
	 * sign and verify data take the values as they are, a URL or form encodes them.
	 */
	static String join(boolean encode, Object... namesAndValues) {
		// The TreeMap orders names by String comparison, and a repeated name keeps its last value.
		// Example: ("token","t","app","a") joins to "app=a&token=t".
		TreeMap<String, String> pairs = new TreeMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// A pair with a null value is dropped, so ("app","a","uuid",null) gives "app=a". An
			// odd-length argument list throws at i + 1.
			if (namesAndValues[i + 1] != null) {
				pairs.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
			}
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			// Only values are encoded; names go in as they are. Encoding escapes & and = inside a
			// value, so the value cannot split into extra pairs.
			out.append(out.length() == 0 ? "" : "&").append(pair.getKey()).append('=')
					.append(encode ? Uri.encode(pair.getValue()) : pair.getValue());
		}
		return out.toString();
	}

	static String buildUserInfoUrl(String app, String token, String serial,
			String version, String sign, String signType) {
		return BASE + "user/info/?" + join(true, "app", app, "serial", serial, "token", token,
				"version", version, "sign", sign, "sign_type", signType);
	}

	static String buildProductListUrl(String sdk, String serial, String app,
			String version, String sign, String signType, String token) {
		return BASE + "product/list/?" + join(true, "app", app, "sdk", sdk, "serial", serial,
				"token", token, "version", version, "sign", sign, "sign_type", signType);
	}

	static String buildReceiptQueryUrl(String app, String token, String orderId,
			String version, String serial, String sign, String signType) {
		return BASE + "order/query/?" + join(true, "app", app, "order_id", orderId, "serial", serial,
				"token", token, "version", version, "sign", sign, "sign_type", signType);
	}

	static String buildReceiptListUrl(String app, String token, String serial,
			String sign, String signType, String version) {
		return BASE + "order/list/?" + join(true, "app", app, "serial", serial, "token", token,
				"version", version, "sign", sign, "sign_type", signType);
	}

	static HttpEntity buildPurchaseEntity(String app, String uuid, String token,
			String productId, int count, String version, String timestamp,
			String serial, String profile, String sign, String signType) {
		// The int count becomes text through join, so 2 is sent as "2". After Uri.encode the text
		// is ASCII, so the platform charset used by getBytes does not change the bytes. The form
		// also carries profile.
		ByteArrayEntity entity = new ByteArrayEntity(join(true, "app", app, "uuid", uuid,
				"token", token, "product_id", productId, "count", count, "version", version,
				"timestamp", timestamp, "serial", serial, "profile", profile, "sign", sign,
				"sign_type", signType).getBytes());
		entity.setContentType("application/x-www-form-urlencoded");
		return entity;
	}
}
