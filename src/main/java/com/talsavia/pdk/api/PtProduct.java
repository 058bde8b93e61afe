/*
 * Holds one catalogue entry, whose id, name and price read as strings or as null.
 */
package com.talsavia.pdk.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PtProduct extends ApiReply {
	PtProduct(JSONObject json) {
		super(json);
	}

	/**
	 * The reply's "products" array.
	 */
	public static ArrayList<PtProduct> parseList(String json) throws JSONException {
		// getJSONArray throws JSONException when "products" is missing or is not an array; an
		// empty array gives an empty list. A test builds a product from
		// {"products":[{"product_id":"gold"}]} this way.
		JSONArray products = new JSONObject(json).getJSONArray("products");
		ArrayList<PtProduct> list = new ArrayList<PtProduct>();
		for (int i = 0; i < products.length(); i++) {
			list.add(new PtProduct(products.getJSONObject(i)));
		}
		return list;
	}

	public String getProductId() {
		return get("product_id");
	}

	public String getName() {
		return get("name");
	}

	public String getPrice() {
		return get("price");
	}
}
