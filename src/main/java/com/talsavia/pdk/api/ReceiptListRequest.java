/*
 * Holds an order-list request, which needs only the shared fields. buildSignData signs app,
 * serial, token and version, sorted by name, with version given as an int.
 */
package com.talsavia.pdk.api;

public class ReceiptListRequest extends ApiRequest {
	public ReceiptListRequest(String app, String serial, String token,
			int version, String sign, String signType) {
		super(app, serial, token, version, sign, signType);
	}

	public static String buildSignData(String app, String serial, String token,
			int version) {
		return ApiUrlBuilder.join(false, "app", app, "serial", serial, "token", token,
				"version", version);
	}
}
