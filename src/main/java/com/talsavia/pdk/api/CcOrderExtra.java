/*
 * Parses the order fields handed to the coocaa pay call from JSON text. Each getter returns its
 * field as a string, or null when the field is absent. parse throws JSONException on text that is
 * not a JSON object.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the coocaa pay API needs to know of an order.
 */
public class CcOrderExtra extends ApiReply {
	CcOrderExtra(JSONObject json) {
		super(json);
	}

	public static CcOrderExtra parse(String json) throws JSONException {
		return new CcOrderExtra(new JSONObject(json));
	}

	public String getAppCode() {
		return get("appcode");
	}

	public String getProductName() {
		return get("product_name");
	}

	public String getProductType() {
		return get("product_type");
	}

	public String getTradeId() {
		return get("trade_id");
	}

	public String getAmount() {
		return get("amount");
	}

	public String getSpecialType() {
		return get("special_type");
	}
}
