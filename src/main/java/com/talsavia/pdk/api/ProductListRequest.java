/*
 * Holds a product-list request, adding sdk to the shared fields. buildSignData joins the same
 * fields that buildProductListUrl sends, minus sign and sign_type, sorted and unencoded.
 */
package com.talsavia.pdk.api;

public class ProductListRequest extends ApiRequest {
	private final String sdk;

	public ProductListRequest(String app, String sdk, String serial, int version,
			String sign, String signType, String token) {
		super(app, serial, token, version, sign, signType);
		this.sdk = sdk;
	}

	public String getSdk() {
		return sdk;
	}

	public static String buildSignData(String app, String sdk, String serial,
			String token, int version) {
		// version is an int here, so join writes 7 as "7".
		return ApiUrlBuilder.join(false, "app", app, "sdk", sdk, "serial", serial,
				"token", token, "version", version);
	}
}
