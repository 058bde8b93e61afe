/*
 * Holds one entry of the order list. Each text field reads as a string, or null when missing, and
 * count reads as an int.
 */
package com.talsavia.pdk.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paid order of the device's, from the order list.
 */
public class UserOrder extends ApiReply {
	UserOrder(JSONObject json) {
		super(json);
	}

	/**
	 * The reply's "orders" array.
	 */
	public static ArrayList<UserOrder> parseList(String json) throws JSONException {
		// getJSONArray throws JSONException when "orders" is missing or is not an array; an empty
		// array gives an empty list.
		JSONArray orders = new JSONObject(json).getJSONArray("orders");
		ArrayList<UserOrder> list = new ArrayList<UserOrder>();
		for (int i = 0; i < orders.length(); i++) {
			list.add(new UserOrder(orders.getJSONObject(i)));
		}
		return list;
	}

	public String getOrderId() {
		return get("order_id");
	}

	public String getUuid() {
		return get("uuid");
	}

	public String getApp() {
		return get("app");
	}

	public String getProductId() {
		return get("product_id");
	}

	public String getProductName() {
		return get("product_name");
	}

	public String getPrice() {
		return get("price");
	}

	public int getCount() {
		// optInt gives 0 when count is missing or not a number.
		return json.optInt("count");
	}

	public String getCreateTime() {
		return get("create_time");
	}

	public String getPayTime() {
		return get("pay_time");
	}
}
