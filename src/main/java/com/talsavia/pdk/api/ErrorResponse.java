/*
 * Reads the server's error body. parse returns an ErrorResponse only when the JSON has a message
 * field. It throws JSONException when the text is not a JSON object.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse extends ApiReply {
	ErrorResponse(JSONObject json) {
		super(json);
	}

	/**
	 * null when the body holds no message.
	 */
	public static ErrorResponse parse(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		return object.has("message") ? new ErrorResponse(object) : null;
	}

	public String getMessage() {
		return get("message");
	}
}
