/*
 * Keeps reader bookmarks in the Mark SQLite table, each tying a comic and volume to a page, a
 * datetime string and a local flag. The constructor creates the table if absent, and
 * DALLocalVolume builds an instance on the same database to drop marks when volumes are deleted.
 * IsLocal is stored as an integer and converted through Common in both directions.
 */
package cn.quaberel.singlecomiconline.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaberel.singlecomiconline.model.Mark;
import cn.quaberel.singlecomiconline.util.Common;

import java.util.ArrayList;

public class DALMark {
	private Context context;
	private SQLiteDatabase db;
	private String tableName = "Mark";

	public DALMark(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
		createTable();
	}

	private void createTable() {
		// The column order here fixes the cursor indices 0 to 7 used by getModel and getModelList.
		String sql = "create table if not exists " + tableName + " (ID integer primary key, ComicID integer, ComicTitle varchar, VolumeID integer, VolumeTitle varchar, Page integer, Datetime varchar, IsLocal integer);";
		db.execSQL(sql);
	}
	
	public void dropTable(){
		String sql = "drop table if exists "+tableName;
		db.execSQL(sql);
	}
	
	/**
	 * There is no duplicate check, so the same volume and page can be marked twice; exists reports
	 * whether one is already there.
	 */
	public int insert(Mark model) {
		int result = 0;
		Cursor cur = null;
		try {
			// Text values go through ? bindings while numbers are concatenated; the bound array
			// must follow the order of the three ? marks: comic title, volume title, datetime.
			String sql = "insert into " + tableName
					+ " (ComicId, ComicTitle, VolumeId, VolumeTitle, Page, Datetime, IsLocal) values ("
					+ model.comicId + ",?,"
					+ model.volumeId + ",?,"
					+ model.page + ",?,"
					+ Common.booleanToInteger(model.isLocal) + ")";
			db.execSQL(sql, new Object[] { model.comicTitle, model.volumeTitle, model.datetime });
			// Same last_insert_rowid read as in DALLocalVolume: returns the new ID, or 0 if no row
			// comes back.
			cur = db.rawQuery("select last_insert_rowid() from " + tableName, null);
			if(cur.moveToFirst()){
				result = cur.getInt(0);
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e) {}
		}
		return result;
	}
	
	public void delete(int id) {
		db.delete(tableName, " ID =" + id, null);
	}
	
	public void deleteByVolumeId(int volumeId) {
		db.delete(tableName, " VolumeID =" + volumeId, null);
	}

	public void deleteByComicId(int comicId) {
		db.delete(tableName, " ComicID =" + comicId, null);
	}

	public void update(Mark model) {
		ContentValues values = new ContentValues();
		values.put("ComicID", model.comicId);
		values.put("ComicTitle", model.comicTitle);
		values.put("VolumeID", model.volumeId);
		values.put("VolumeTitle", model.volumeTitle);
		values.put("Page", model.page);
		values.put("Datetime", model.datetime);
		values.put("IsLocal", Common.booleanToInteger(model.isLocal));
		// Matches by ID, so the model needs Id from an earlier read or insert.
		db.update(tableName, values, "id = " + model.Id, null);
	}
	
	public int getCount() {
		int result = 0;
		Cursor cur = null;
		try {
			String sql = "select count(*) from " + tableName;
			cur = db.rawQuery(sql, null);
			cur.moveToFirst();
			result = cur.getInt(0);
		} finally {
			try {
				cur.close();
			} catch (Exception e) {}
		}
		return result;
	}
	
	/**
	 * A volume and page pair is the lookup key here and in getModel, which fills a Mark from the
	 * first matching row or returns null.
	 */
	public boolean exists(int volumeId, int page) {
		boolean result = false;
		Cursor cur = null;
		try {
			String sql = "select * from " + tableName + " where VolumeID =" + volumeId + " and Page=" + page;
			cur = db.rawQuery(sql, null);
			result = cur.moveToFirst();
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public Mark getModel(int volumeId, int page) {
		Mark result = null;
		Cursor cur = null;
		try {
			String sql = "select * from " + tableName + " where VolumeID =" + volumeId + " and Page=" + page;
			cur = db.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				result = new Mark();
				result.Id = cur.getInt(0);
				result.comicId = cur.getInt(1);
				result.comicTitle = cur.getString(2);
				result.volumeId = cur.getInt(3);
				result.volumeTitle = cur.getString(4);
				result.page = cur.getInt(5);
				result.datetime = cur.getString(6);
				result.isLocal = Common.integerToBoolean(cur.getInt(7));
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public ArrayList<Mark> getModelList(int comicId, int sequence) { 
		String where = "";
		String order = "";
		
		// comicId -1 lists marks from every comic.
		if (comicId != -1){
			where += " and ComicId = "+ comicId;
		}

		if (sequence == 0) {
			// IDs come from the integer primary key assigned on insert, so ascending id follows
			// insertion order and sequence 1 puts the newest first; other values add no order
			// clause.
			order = " order by id asc";
		} else if (sequence == 1) {
			order = " order by id desc";
		}
		
		Cursor cur = null;
		ArrayList<Mark> result = null;
		try {
			String sql = "select * from " + tableName + " where 1=1 " + where + order;
			cur = db.rawQuery(sql, null);
			// Returns null, not an empty list, when there are no marks.
			if (cur.moveToFirst()) {
				result = new ArrayList<Mark>();
				while (cur.getPosition() != cur.getCount()) {
					Mark model = new Mark();
					model.Id = cur.getInt(0);
					model.comicId = cur.getInt(1);
					model.comicTitle = cur.getString(2);
					model.volumeId = cur.getInt(3);
					model.volumeTitle = cur.getString(4);
					model.page = cur.getInt(5);
					model.datetime = cur.getString(6);
					model.isLocal = Common.integerToBoolean(cur.getInt(7));
					result.add(model);
					cur.moveToNext();
				}
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e) {}
		}
		return result;
	}
}
