/*
 * Stores one row per downloaded volume in the LocalVolume SQLite table and maps rows to and from
 * LocalVolume objects. The constructor creates the table on the shared database handle, so every
 * method can assume it exists. The delete methods also remove the download folder on disk and,
 * through DALMark, the volume's marks. Read methods open a cursor, copy columns by position and
 * close the cursor in a finally block.
 */
package cn.quaberel.singlecomiconline.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.FileHelper;

import java.io.File;
import java.util.ArrayList;

public class DALLocalVolume {
	private Context context;
	private SQLiteDatabase db;
	private String tableName = "LocalVolume";

	public DALLocalVolume(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;
		createTable();
	}
	
	private void createTable() {
		// The column order here (ID at 0 through DownStatus at 6) fixes the cursor indices that
		// getModel and getModelList read back.
		String sql = "create table if not exists " + tableName + " (ID integer primary key, ComicID integer, VolumeID integer, VolumeTitle varchar, CropFilesCount integer, Progress integer, DownStatus integer);";
		db.execSQL(sql);
	}
	
	public void dropTable(){
		String sql = "drop table if exists "+tableName;
		db.execSQL(sql);
	}
	
	public int insert(LocalVolume model) {
		int result = 0;
		Cursor cur = null;
		try {
			// A VolumeID already stored is not inserted again, and the method returns 0; a second
			// insert of volume 12 leaves the table unchanged.
			if (getModel(model.volumeId) == null) {
				String sql = "insert into " + tableName +" (ComicId,VolumeId,VolumeTitle,CropFilesCount,Progress,DownStatus) values ("+ model.comicId +","+ model.volumeId +",?,"+ model.cropFilesCount +","+model.progress+","+model.downStatus+")";
				db.execSQL(sql, new Object[] { model.volumeTitle });
				// last_insert_rowid() gives the ID just assigned; selecting it from the table
				// yields one identical row per table row, so only the first is read.
				cur = db.rawQuery("select last_insert_rowid() from " + tableName, null);
				if(cur.moveToFirst()){
					result = cur.getInt(0);
				}
			}
		} finally {
			// The catch also absorbs the close attempt when no cursor was opened, as in the
			// duplicate case above.
			try {
				cur.close();
			} catch (Exception e) {}
		}
		return result;
	}
	

	public void deleteByVolumeId(int comicId, int volumeId) {
		// The path is the download root, then comicId, then volumeId: for comic 3, volume 12 it is
		// root/3/12/.
		File file = new File(ActivityGroup_Base.getDownPath(Config.isSaveInSDCard)+ "/" + comicId + "/" + volumeId + "/");
		FileHelper.delDir(file);
		// Creating DALMark also creates the Mark table if absent, so the mark delete does not hit
		// a missing table.
		DALMark pdb_Mark = new DALMark(context, db);
		pdb_Mark.deleteByVolumeId(volumeId);
		db.delete(tableName, " VolumeID =" + volumeId, null);
	}
	
	public void deleteByComicId(int comicId) {
		File file = new File(ActivityGroup_Base.getDownPath(Config.isSaveInSDCard) + "/" + comicId + "/");
		FileHelper.delDir(file);
		DALMark pdb_Mark = new DALMark(context, db);
		pdb_Mark.deleteByComicId(comicId);
		db.delete(tableName, " ComicID =" + comicId, null);
	}

	public void update(LocalVolume model) {
		ContentValues values = new ContentValues();
		values.put("ComicID", model.comicId);
		values.put("VolumeID", model.volumeId);
		values.put("VolumeTitle", model.volumeTitle);
		values.put("CropFilesCount", model.cropFilesCount);
		values.put("Progress", model.progress);
		values.put("DownStatus", model.downStatus);
		// Rows are matched by table ID, not VolumeID, so the model needs Id filled from getModel
		// or getModelList.
		db.update(tableName, values, "id = " + model.Id, null);
	}

	public int getCount(int comicId,int downStatus) {
		int result = 0;
		Cursor cur = null;
		try {
			// Passing -1 drops that filter, and the constant "1=1" lets each filter begin with
			// "and"; for (5, -1) the count covers rows with ComicId 5 of any status.
			String where = "";
			if (comicId != -1) {
				where += " and ComicId = " + comicId;
			}
			if (downStatus != -1) {
				where += " and DownStatus = " + downStatus;
			}
			String sql = "select count(*) from " + tableName + " where 1=1 " + where;
			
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
	
	public boolean exists(int volumeId) {
		boolean result = false;
		Cursor cur = null;
		try {
			String sql = "select * from " + tableName + " where VolumeID =" + volumeId;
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
	
	public LocalVolume getModel(int volumeId) {
		LocalVolume result = null;
		Cursor cur = null;
		try {
			String sql = "select * from " + tableName + " where VolumeID =" + volumeId;
			cur = db.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				result = new LocalVolume();
				result.Id = cur.getInt(0);
				result.comicId = cur.getInt(1);
				result.volumeId = cur.getInt(2);
				result.volumeTitle = cur.getString(3);
				result.cropFilesCount = cur.getInt(4);
				result.progress = cur.getInt(5);
				result.downStatus = cur.getInt(6);
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public ArrayList<LocalVolume> getModelList(int comicId, int sequence) {
		ArrayList<LocalVolume> result = null;
		Cursor cur = null;
		try {
			String where = "";
			String order = "";
			
			// Same -1 rule as getCount; sequence 0 sorts by VolumeID ascending, 1 descending, and
			// any other value adds no order clause.
			if (comicId != -1) {
				where += " and comicid = " + comicId;
			}
			
			if (sequence == 0) {
				order = " order by VolumeID asc";
			} else if (sequence == 1) {
				order = " order by VolumeID desc";
			}

			String sql = "select * from " + tableName + " where 1=1 " + where + order;
			cur = db.rawQuery(sql, null);
			// Returns null, not an empty list, when no row matches.
			if (cur.moveToFirst()) {
				result = new ArrayList<LocalVolume>();
				// After the last moveToNext the position equals the row count, which ends the
				// loop.
				while (cur.getPosition() != cur.getCount()) {
					LocalVolume model = new LocalVolume();
					model.Id = cur.getInt(0);
					model.comicId = cur.getInt(1);
					model.volumeId = cur.getInt(2);
					model.volumeTitle = cur.getString(3);
					model.cropFilesCount = cur.getInt(4);
					model.progress = cur.getInt(5);
					model.downStatus = cur.getInt(6);
					result.add(model);
					cur.moveToNext();
				}
			}
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
}
