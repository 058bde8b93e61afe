/*
 * Parses the fields given to the hiveview cash-pay screen from JSON text; each getter returns a
 * string, or null when the field is absent. The test sees cash_amt and product_name arrive as the
 * cashAmt and productName extras of the intent that starts the screen.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the hiveview cash-pay screen needs to know of an order.
 */
public class PlatformOrder extends ApiReply {
	PlatformOrder(JSONObject json) {
		super(json);
	}

	public static PlatformOrder parse(String json) throws JSONException {
		return new PlatformOrder(new JSONObject(json));
	}

	public String getCashAmt() {
		return get("cash_amt");
	}

	public String getProductName() {
		return get("product_name");
	}

	public String getChargingName() {
		return get("charging_name");
	}

	public String getChargingDuration() {
		return get("charging_duration");
	}

	public String getPartnerId() {
		return get("partner_id");
	}

	public String getToken() {
		return get("token");
	}

	public String getAppendAttr() {
		return get("append_attr");
	}
}
