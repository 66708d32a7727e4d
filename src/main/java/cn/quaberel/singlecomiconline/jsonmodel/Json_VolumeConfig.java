/*
 * Parses a volume's reading setup: comic and volume identity, neighbouring volume IDs, page total,
 * reading direction, and the image file names with their domain.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json_VolumeConfig {
	public int page;
	public String rsp;
	public String message;
	public int comicId;
	public String comicTitle;
	public String author;
	public String picUrl;
	public int volumeId;
	public String volumeTitle;
	public int prevId;
	public int nextId;
	public int totalPage;
	public byte readDirection;
	public int prevTotalPage;
	public String domain;
	public String[] files;
	public int volumeTitleLength;
	
	public Json_VolumeConfig(JSONObject json) {
		try {
			rsp = json.getString("rsp");
			message = json.getString("message");
			comicId = json.getInt("comicid");
			comicTitle = json.getString("comictitle");
			author = json.getString("author");
			picUrl = json.getString("picurl");
			volumeId = json.getInt("volumeid");
			volumeTitle = json.getString("volumetitle");
			prevId = json.getInt("previd");
			nextId = json.getInt("nextid");
			totalPage = json.getInt("totalpage");
			readDirection = (byte)json.getInt("readdirection");
			domain = json.getString("domain");
			JSONArray jArr = json.getJSONArray("files");
			// The array is sized to the JSON array and filled in order, so files[i] matches
			// element i; if an earlier key fails, files stays null.
			files = new String[jArr.length()]; 
			for(int i=0;i<jArr.length();i++){
				files[i] = jArr.getString(i);
			}
		} catch (JSONException e) {
		
		}
	}
	
}
