/*
 * Opens the blecar.db database at version 1 and defines its two tables, tb_info and tb_app, which
 * the DAO classes read and write.
 */
package com.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	private static final String DBNAME = "blecar.db";

	private static final int VERSION = 1;
	
	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tb_info (name varchar(20), ble_addr varchar(30), cpyte BLOB, rssi integer, car_number varchar(20), car_image integer,ein varchar(20),keyid varchar(20))");
		db.execSQL("create table tb_app (password varchar(20),autoEn integer,passwordEn integer,bleaddr varchar(20),keyid varchar(20),background integer,volume integer,obyte BLOB)");
		
	}

	/**
	 * Raising VERSION runs this on an existing file: both tables are dropped and recreated empty,
	 * so stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tb_info");
		db.execSQL("DROP TABLE IF EXISTS tb_app");
		onCreate(db);
	}

}
