/*
 * Parses one page of a comic's volume list with paging counts, comic title, volume count and cover
 * URL, turning each volumelist element into a Volume. arrVolumeList is created first, so it is an
 * empty list rather than null when parsing fails early. No rsp or message keys are read here.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import cn.quaberel.singlecomiconline.model.Volume;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json_VolumeList {
	public int page;
	public int totalPage;
	public int comicId;
	public String comicTitle;
	public int volumeCount;
	public String picUrl;
	public ArrayList<Volume> arrVolumeList;
	
	public Json_VolumeList(JSONObject json) {
		arrVolumeList = new ArrayList<Volume>();
		try {
			page = json.getInt("page");
			totalPage = json.getInt("totalpage");
			comicId = json.getInt("comicid");
			comicTitle = json.getString("comictitle");
			volumeCount = json.getInt("volumecount");
			picUrl = json.getString("picurl");
			JSONArray jArr = json.getJSONArray("volumelist");
			for (int j = 0; j < jArr.length(); j++) {
				JSONObject tempObject = jArr.getJSONObject(j);
				arrVolumeList.add(new Volume(tempObject));
			}
		} catch (JSONException e) {
		
		}
	}
	
}
