package com.caltetor.pcassist.common;

import com.caltetor.pcassist.json.JSONException;
import com.caltetor.pcassist.json.JSONObject;

public class JsonUtils {

	static JSONObject jsonObject;
	
	public static JSONObject toJsonn(String json) throws JSONException {
		jsonObject = new JSONObject(json);
		return jsonObject;
	}

	
}
