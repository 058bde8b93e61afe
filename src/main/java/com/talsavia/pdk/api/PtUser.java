/*
 * Parses a user reply from JSON; uuid, user_name and nickname each read as a string, or null when
 * missing. The test expects user_name to be "tv-" plus the device serial.
 */
package com.talsavia.pdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PtUser extends ApiReply {
	PtUser(JSONObject json) {
		super(json);
	}

	public static PtUser parse(String json) throws JSONException {
		return new PtUser(new JSONObject(json));
	}

	public String getUuid() {
		return get("uuid");
	}

	public String getUserName() {
		return get("user_name");
	}

	public String getNickname() {
		return get("nickname");
	}
}
