/*
 * Stores and reads the app's settings record in the tb_app table of the database that DBOpenHelper
 * creates. Each method first takes the writable database from the shared helper and keeps it in
 * db, which close later shuts. The table is used as a single-row store: find reads it, and add,
 * update or delete write it.
 */
package com.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvilin.Tb_app;

public class AppDAO {
	// 管理数据库
	private DBOpenHelper helper;
	// 操作数据库
	private SQLiteDatabase db;

	/**
	 * Creating the helper does not open the database; the first getWritableDatabase call inside a
	 * method does.
	 */
	public AppDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	/**
	 * 添加
	 * 
	 * @param tb_app
	 */
	public void add(Tb_app tb_app) {
		db = helper.getWritableDatabase();
		db.execSQL("insert into tb_app (password,autoEn,passwordEn,bleaddr,keyid,background,volume,obyte) values (?,?,?,?,?,?,?,?)",
				new Object[] { tb_app.getPassword(), tb_app.getautoEn(), tb_app.getpasswordEn(), tb_app.getbleaddr(),
						tb_app.getkeyid(), tb_app.getbackground(), tb_app.getvolume(), tb_app.getobyte() });
	}

	/**
	 * 修改
	 * 
	 * @param tb_app
	 */
	public void update(Tb_app tb_app) {
		db = helper.getWritableDatabase();
		// With no where clause, this statement rewrites every row in tb_app with the given values,
		// so it suits a table holding one row.
		db.execSQL(
				"update tb_app set password = ?,autoEn=?,passwordEn=?,bleaddr=?,keyid=?,background=?,volume=?,obyte=?",
				new Object[] { tb_app.getPassword(), tb_app.getautoEn(), tb_app.getpasswordEn(), tb_app.getbleaddr(),
						tb_app.getkeyid(), tb_app.getbackground(), tb_app.getvolume(), tb_app.getobyte() });
	}

	/**
	 * 查询tb_app中的第一条数据
	 * 
	 * @return
	 */
	public Tb_app find() {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_app", null);
		Tb_app tb_app = null;
		// Only the first row is read, and an empty table leaves the result null; columns are
		// looked up by name, so their order in select * does not matter.
		if (cursor.moveToNext()) {
			tb_app = new Tb_app(cursor.getString(cursor.getColumnIndex("password")),
					cursor.getInt(cursor.getColumnIndex("autoEn")), cursor.getInt(cursor.getColumnIndex("passwordEn")),
					cursor.getString(cursor.getColumnIndex("bleaddr")), cursor.getString(cursor.getColumnIndex("keyid")),
					cursor.getInt(cursor.getColumnIndex("background")), cursor.getInt(cursor.getColumnIndex("volume")),
					cursor.getBlob(cursor.getColumnIndex("obyte")));

		}
		cursor.close();
		return tb_app;
	}

	/**
	 * 删除tb_app所有数据
	 */
	public void delete() {
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_app");
	}

	/**
	 * 查询tb_app记录数量
	 * 
	 * @return
	 */
	public long getCount() {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from tb_app", null);
		try {
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}

			return 0;
		} finally {
			cursor.close();
		}
	}

	public void close() {
		db.close();
	}
}
