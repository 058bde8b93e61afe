/*
 * Holds one order as JSON. It is parsed from a server reply, or built from its fields so that both
 * kinds read the same way through the getters.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order's state: status 1 unpaid, 2 paid.
 */
public class PtReceipt extends ApiReply {
	PtReceipt(JSONObject json) {
		super(json);
	}

	public PtReceipt(String orderId, String uuid, String app, String productId,
			String productName, String price, int count, String createTime,
			int status, String payTime, String sign) {
		// The keys match the reply's names, so getOrderId and getStatus work the same as on a
		// parsed receipt. count and status stay numbers in the JSON.
		super("order_id", orderId, "uuid", uuid, "app", app, "product_id", productId,
				"product_name", productName, "price", price, "count", count,
				"create_time", createTime, "status", status, "pay_time", payTime, "sign", sign);
	}

	public static PtReceipt parse(String json) throws JSONException {
		return new PtReceipt(new JSONObject(json));
	}

	public String getOrderId() {
		return get("order_id");
	}

	public int getStatus() {
		// optInt gives 0 when status is missing or not a number, which is neither 1 nor 2.
		return json.optInt("status");
	}
}
