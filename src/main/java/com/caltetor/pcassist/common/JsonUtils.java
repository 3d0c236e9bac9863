/*
 * Parses JSON text into a JSONObject and keeps the latest result in a static field, under a class
 * lock.
 */
package com.caltetor.pcassist.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	static JSONObject jsonObject;
	
	public static synchronized JSONObject toJsonn(String json) throws JSONException {
		jsonObject = new JSONObject(json);
		return jsonObject;
	}

	
}
