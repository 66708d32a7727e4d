/*
 * Wraps SQLiteOpenHelper around a database file the caller names, at schema version 1, and leaves
 * onCreate and onUpgrade empty, so opening it never creates or changes a table.
 */
package cn.quaberel.singlecomiconline.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database file. The tables are created by the DAL classes themselves, so there
 * is nothing to create or upgrade here.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this would make SQLiteOpenHelper call onUpgrade, which does nothing, so any schema
	 * change has to be made by the code that owns the tables.
	 */
	private static final int VERSION = 1;

	/**
	 * The name comes last here but is passed second to the super constructor, which takes context,
	 * name, factory and version in that order.
	 */
	public DBHelper(Context context, SQLiteDatabase.CursorFactory factory, String name) {
		super(context, name, factory, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
