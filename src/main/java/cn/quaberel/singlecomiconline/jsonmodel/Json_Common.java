/*
 * Reads a generic reply of code, message and status; status is a Boolean object, so it stays null
 * if parsing stops first.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class Json_Common {
	public String rsp;
	public String message;
	public Boolean status;
	
	public Json_Common(JSONObject json) {
		try {
			rsp = json.getString("rsp");
			message = json.getString("message");
			status = json.getBoolean("status");
		} catch (JSONException e) {
		
		}
	}
	
}
