/*
 * Creates the local SQLite database with three tables, each holding a key column and a BLOB
 * column, named by MyGame's constants. SQLiteOpenHelper calls onCreate when the file is first
 * made. It calls onUpgrade when the stored version is below the version passed in. An upgrade
 * drops all three tables and recreates them empty, so saved data is lost.
 */
package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class GameDatabaseHelper extends SQLiteOpenHelper {
	final MyGame game;
	String createDatatableSql = "CREATE TABLE " + MyGame.DATA_TABLE + " (" + MyGame.dataColumns[0] + " " + "BYTE PRIMERY KEY,"
			+ " " + MyGame.dataColumns[1] + " " + "BLOB" + ");";
	String createOpttableSql = "CREATE TABLE " + MyGame.OPT_TABLE + " (" + MyGame.optColumns[0] + " " + "BYTE PRIMERY KEY,"
			+ " " + MyGame.optColumns[1] + " " + "BLOB" + ");";
	String createItemtableSql = "CREATE TABLE " + MyGame.ITEM_TABLE + " (" + MyGame.itemColumns[0] + " " + "BYTE PRIMERY KEY,"
			+ " " + MyGame.itemColumns[1] + " " + "BLOB" + ");";
	public GameDatabaseHelper(MyGame game, Context context, String name, int version) {
		super(context, name, null, version);
		this.game = game;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(createDatatableSql);
			db.execSQL(createOpttableSql);
			db.execSQL(createItemtableSql);
		} catch (SQLException e) {}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The dropped names are literals, so they must equal MyGame.DATA_TABLE, OPT_TABLE and
		// ITEM_TABLE for onCreate to rebuild the same tables.
		db.execSQL("DROP TABLE datatable");
		db.execSQL("DROP TABLE opttable");
		db.execSQL("DROP TABLE itemtable");
		onCreate(db);
	}
}
