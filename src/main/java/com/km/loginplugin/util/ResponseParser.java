/*
 * Reads the server's response envelope: a response succeeds when its response_status object has no
 * code, the code and error text come from that object, and the payload comes from response_data. A
 * missing part, or one of the wrong JSON type, gives false, -1 or null.
 */
package com.km.loginplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	public static boolean isSuccess(JSONObject jsonObj){
		try {
			if(jsonObj.has("response_status")) {
				JSONObject statusObj = jsonObj.getJSONObject("response_status");
				// A response_status without a code is the only case treated as success.
				if(!statusObj.has("code")) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing response_status counts as failure.
		return false;
	}
	
	public static int getCode(JSONObject jsonObj){
		try {
			if(jsonObj.has("response_status")) {
				JSONObject statusObj = jsonObj.getJSONObject("response_status");
				if(statusObj.has("code")) {
					return statusObj.getInt("code");
				}else{
					// A status with no code gives 0, the same code AccountManager reports on
					// success.
					return 0;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// -1 means there was no response_status, or it could not be read.
		return -1;
	}
	
	public static String getErrorMessage(JSONObject jsonObj){
		try {
			if(jsonObj.has("response_status")) {
				JSONObject statusObj = jsonObj.getJSONObject("response_status");
				if(statusObj.has("error")){
					return statusObj.getString("error");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	public static JSONObject getData(JSONObject jsonObj){
		try {
			if(jsonObj.has("response_data")) {
				return jsonObj.getJSONObject("response_data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
