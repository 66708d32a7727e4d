/*
 * Reads the start-up reply into public fields, including login state and the download thread and
 * wait settings. A missing or mistyped key prints a stack trace and leaves that field and every
 * later one at its default.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class Json_ClientStart {
	public String rsp;
	public String message;
	public boolean loginStatus;
	public int downMaxThread;
	public int downWaitMillisecond;
	
	public Json_ClientStart(JSONObject json) {
		try {
			rsp = json.getString("rsp");
			message = json.getString("message");
			loginStatus = json.getBoolean("loginstatus");
			downMaxThread = json.getInt("downmaxthread");
			downWaitMillisecond = json.getInt("downwaitmillisecond");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
