/*
 * Holds the order the server created for a purchase: its id, and a pay_url whose form depends on
 * the profile.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The created order. Its pay_url depends on the profile: two QR image URLs joined by | for the
 * SDK's own path, a JSON object for a platform's pay screen.
 */
public class PurchaseResponse extends ApiReply {
	PurchaseResponse(JSONObject json) {
		super(json);
	}

	public static PurchaseResponse parse(String json) throws JSONException {
		return new PurchaseResponse(new JSONObject(json));
	}

	public static String[] splitPayUrl(String payUrl) {
		// split takes a regular expression, so the bar is escaped. "a|b" gives two parts, text
		// with no bar gives one, and trailing empty parts are dropped.
		return payUrl.split("\\|");
	}

	public String getOrderId() {
		return get("order_id");
	}

	public String getPayUrl() {
		return get("pay_url");
	}
}
