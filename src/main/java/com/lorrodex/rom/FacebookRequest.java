package com.lorrodex.rom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app request of /me/apprequests. The id is what deleteRequest takes.
 */
public class FacebookRequest {

	private final String id;
	private final String data;

	public FacebookRequest(JSONObject request) throws JSONException {
		id = request.getString("id");
		data = request.optString("data", "");
	}

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}
}
