/*
 * Holds one volume's id, title and file count, parsed from JSON.
 */
package cn.quaberel.singlecomiconline.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Volume {
	public int id;
	public String title;
	public int filesCount;

	public Volume(JSONObject json) {
		// A missing or mistyped key ends parsing at that point, and the fields after it stay 0 or
		// null.
		try {
			id = json.getInt("id");
			title = json.getString("title");
			filesCount = json.getInt("filescount");
		} catch (JSONException e) {

		}
	}
}
