/*
 * Holds one comment on a comic, built empty or from a JSON object with lowercase keys such as
 * userid and comicid.
 */
package cn.quaberel.singlecomiconline.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public int id;
	public int userId;
	public String userName;
	public int comicId;
	public String content;
	public String datetime;

	public Comment() {
	}

	public Comment(JSONObject json) {
		// Keys are read in order, and a missing or mistyped key ends parsing there: earlier fields
		// keep their values and later ones stay 0 or null.
		try {
			id = json.getInt("id");
			userId = json.getInt("userid");
			userName = json.getString("username");
			comicId = json.getInt("comicid");
			content = json.getString("content");
			datetime = json.getString("datetime");
		} catch (JSONException e) {

		}
	}
}
