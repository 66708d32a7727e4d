/*
 * Parses one page of comments with its page number and total page count, building a Comment from
 * each commentlist element. The list is created before parsing, so it is never null; if an element
 * fails, earlier comments stay and the rest are skipped.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import cn.quaberel.singlecomiconline.model.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json_CommentList {
	public String rsp;
	public String message;
	public int page;
	public int totalPage;
	public ArrayList<Comment> arrCommentList;
	
	public Json_CommentList(JSONObject json) {
		arrCommentList = new ArrayList<Comment>();
		try {
			rsp = json.getString("rsp");
			message = json.getString("message");
			page = json.getInt("page");
			totalPage = json.getInt("totalpage");
			JSONArray jArr = json.getJSONArray("commentlist");
			for (int j = 0; j < jArr.length(); j++) {
				JSONObject tempObject = jArr.getJSONObject(j);
				arrCommentList.add(new Comment(tempObject));
			}
		} catch (JSONException e) {
		
		}
	}
	
}
