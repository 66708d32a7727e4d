/*
 * Holds one comic's details parsed from a JSON reply into public fields, and is Serializable with
 * a fixed version UID. Keys are read top to bottom and a JSONException is swallowed, so a bad key
 * leaves that field and all after it at null, 0 or false.
 */
package cn.quaberel.singlecomiconline.jsonmodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Json_Comic implements Serializable {
	private static final long serialVersionUID = 3040176837769962141L;

	public String rsp;
	public String message;
	public int id;
	public String title;
	public String author;
	public byte areaId;
	public String areaTitle;
	public byte spaceId;
	public String spaceTitle;
	public String classId;
	public String classTitle;
	public String content;
	public String datetime;
	public String UpdateDatetime;
	public short volumeCount;
	public byte state;
	public int dayClickNum;
	public int weekClickNum;
	public int monthClickNum;
	public int totalClickNum;
	public byte grade;
	public int fristVolumeId;
	public String picUrl;
	public int commentCount;
	public boolean isRecommend;
	public boolean isHavePic;
	
	public Json_Comic(JSONObject json) {
		try {
			rsp = json.getString("rsp");
			message = json.getString("message");
			id = json.getInt("id");
			title = json.getString("title");
			author = json.getString("author");
			// The byte and short casts keep only the low bits: an areaid of 200 becomes -56, and a
			// volumecount above 32767 wraps negative.
			areaId = (byte)json.getInt("areaid");
			areaTitle = json.getString("areatitle");
			spaceId = (byte)json.getInt("spaceid");
			spaceTitle = json.getString("spacetitle");
			classId = json.getString("classid");
			// Removes array markers from a list sent as text: ["A"] becomes A, while ["A","B"]
			// becomes A","B, since only [" and "] are removed.
			classTitle = json.getString("classtitle").replace("[\"", "").replace("\"]", "");
			content = json.getString("content");
			datetime = json.getString("datetime");
			UpdateDatetime = json.getString("updatedatetime");
			volumeCount = (short)json.getInt("volumecount");
			state = (byte)json.getInt("state");
			dayClickNum = json.getInt("dayclicknum");
			weekClickNum = json.getInt("weekclicknum");
			monthClickNum = json.getInt("monthclicknum");
			totalClickNum = json.getInt("totalclicknum");
			grade = (byte)json.getInt("grade");
			fristVolumeId = json.getInt("fristvolumeid");
			picUrl = json.getString("picurl");
			commentCount = json.getInt("commentcount");
			isRecommend = json.getBoolean("isrecommend");
			isHavePic = json.getBoolean("ishavepic");
		} catch (JSONException e) {
			
		}
	}
	
}
