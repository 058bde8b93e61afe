/*
 * Holds a user-info request, which needs only the shared fields. buildSignData signs app, serial,
 * token and version, sorted and unencoded, and version comes as a String.
 */
package com.talsavia.pdk.api;

public class UserInfoRequest extends ApiRequest {
	public UserInfoRequest(String app, String token, String serial,
			String version, String sign, String signType) {
		super(app, serial, token, version, sign, signType);
	}

	public static String buildSignData(String app, String serial, String token,
			String version) {
		return ApiUrlBuilder.join(false, "app", app, "serial", serial, "token", token,
				"version", version);
	}
}
