/*
 * Wraps one JSON reply from the server so each typed reply class reads its named fields through
 * get. A reply is built either from parsed JSON or from alternating name and value arguments, as
 * PtReceipt's field constructor does. buildVerifyData rebuilds the text that the reply's signature
 * covers.
 */
package com.talsavia.pdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A JSON object from the server, which the reply classes read their fields from.
 */
class ApiReply {
	final JSONObject json;

	ApiReply(JSONObject json) {
		this.json = json;
	}

	/**
	 * namesAndValues alternates names and values. An odd length throws
	 * ArrayIndexOutOfBoundsException at the last name, and a repeated name keeps its last value.
	 */
	ApiReply(Object... namesAndValues) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		json = new JSONObject(fields);
	}

	String get(String name) {
		// A field absent from the reply reads as null, not as an empty string.
		return json.optString(name, null);
	}

	public String getSign() {
		return get("sign");
	}

	/**
	 * Every field of the reply but sign and sign_type, in the form that the server signed.
	 */
	public static String buildVerifyData(ApiReply reply) {
		ArrayList<Object> pairs = new ArrayList<Object>();
		Iterator<String> names = reply.json.keys();
		while (names.hasNext()) {
			String name = names.next();
			if (!"sign".equals(name) && !"sign_type".equals(name)) {
				pairs.add(name);
				// opt keeps each value's JSON type, and join turns it into text. join also sorts
				// the names, so the order in which keys() returns them does not matter.
				pairs.add(reply.json.opt(name));
			}
		}
		return ApiUrlBuilder.join(false, pairs.toArray());
	}
}
