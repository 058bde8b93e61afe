/*
 * Holds the fields that every signed request shares, set once in the constructor and read through
 * getters. Subclasses add their own fields, and each one joins its signed fields with
 * ApiUrlBuilder.join.
 */
package com.talsavia.pdk.api;

/**
 * The fields that every signed request carries.
 */
class ApiRequest {
	private final String app;
	private final String serial;
	private final String token;
	private final String version;
	private final String sign;
	private final String signType;

	ApiRequest(String app, String serial, String token, Object version,
			String sign, String signType) {
		this.app = app;
		this.serial = serial;
		this.token = token;
		// version arrives as an int or a String. String.valueOf turns both into text, so 7 and "7"
		// both become "7", and null becomes "null".
		this.version = String.valueOf(version);
		this.sign = sign;
		this.signType = signType;
	}

	public String getApp() {
		return app;
	}

	public String getSerial() {
		return serial;
	}

	public String getToken() {
		return token;
	}

	public String getVersion() {
		return version;
	}

	public String getSign() {
		return sign;
	}

	public String getSignType() {
		return signType;
	}
}
