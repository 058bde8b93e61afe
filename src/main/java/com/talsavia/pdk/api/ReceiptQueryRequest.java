/*
 * Holds one order's status query. buildSignData joins app, order_id, serial, token and version
 * unencoded, the same fields buildReceiptQueryUrl sends minus sign and sign_type. Here version is
 * passed as a String.
 */
package com.talsavia.pdk.api;

public class ReceiptQueryRequest extends ApiRequest {
	private final String orderId;

	public ReceiptQueryRequest(String app, String orderId, String version,
			String serial, String sign, String signType, String token) {
		super(app, serial, token, version, sign, signType);
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public static String buildSignData(String app, String orderId, String serial,
			String token, String version) {
		return ApiUrlBuilder.join(false, "app", app, "order_id", orderId, "serial", serial,
				"token", token, "version", version);
	}
}
