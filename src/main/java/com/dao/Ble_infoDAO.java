/*
 * Reads and writes rows of the tb_info table, whose rows are looked up, changed and removed by
 * their ble_addr value. Each method takes the writable database from the shared DBOpenHelper and
 * keeps it in db, which close shuts afterwards. Rows come back as Tb_info objects built column by
 * column by name: singly through find, as a page through getScrollData, or as a count.
 */
package com.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvilin.Tb_info;

import java.util.ArrayList;
import java.util.List;

public class Ble_infoDAO {
	// 管理数据库
	private DBOpenHelper helper;
	// 操作数据库
	private SQLiteDatabase db;

	public Ble_infoDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	/**
	 * 添加历史
	 * 
	 * @param tb_info
	 */
	public void add(Tb_info tb_info) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"insert into tb_info (name,ble_addr,cpyte,rssi,car_number,car_image,ein,keyid) values (?,?,?,?,?,?,?,?)",
				new Object[] { tb_info.getname(), tb_info.getaddr(), tb_info.getcpyte(), tb_info.getrssi(),
						tb_info.getcar_number(), tb_info.getcar_image(), tb_info.getein(), tb_info.getkeyid() });
	}

	/**
	 * 修改历史
	 * 
	 * @param tb_info
	 */
	public void update(Tb_info tb_info) {
		db = helper.getWritableDatabase();
		// The address is bound last to match the where clause, so it selects the row rather than
		// being changed; if no row has that address, nothing is updated.
		db.execSQL(
				"update tb_info set name = ?,cpyte = ?,rssi = ?,car_number=?,car_image=?,ein=?,keyid = ? where ble_addr = ?",
				new Object[] { tb_info.getname(), tb_info.getcpyte(), tb_info.getrssi(), tb_info.getcar_number(),
						tb_info.getcar_image(), tb_info.getein(), tb_info.getkeyid(), tb_info.getaddr() });
	}

	/**
	 * 根据ble_addr查询
	 * 
	 * @param id
	 * @return 查询的历史
	 */
	public Tb_info find(String... id) {
		db = helper.getWritableDatabase();
		// The query has one placeholder, so callers pass a single address; only the first matching
		// row is returned, and null when none matches.
		Cursor cursor = db.rawQuery("select * from tb_info where ble_addr = ?", id);
		try {
			if (cursor != null && cursor.moveToNext()) {

				return new Tb_info(cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("ble_addr")), cursor.getBlob(cursor.getColumnIndex("cpyte")),
						cursor.getInt(cursor.getColumnIndex("rssi")), cursor.getString(cursor.getColumnIndex("car_number")),
						cursor.getInt(cursor.getColumnIndex("car_image")), cursor.getString(cursor.getColumnIndex("ein")),
						cursor.getString(cursor.getColumnIndex("keyid")));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 判断carnumber是否重复
	 * 
	 * @param try_carnumber
	 */
	public boolean find_carnumber_is_true(String... try_carnumber) {
		db = helper.getWritableDatabase();
		// Only whether a row exists matters, so no column is read; true means some stored record
		// already uses that car number.
		Cursor cursor = db.rawQuery("select * from tb_info where car_number = ?", try_carnumber);
		try {
			if (cursor != null && cursor.moveToNext()) {

				return true;
			} else
				return false;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 根据ble_addr删除历史
	 * 
	 * @param id
	 */
	public void delete(String... id) {
		// With no ids, the method returns before opening the database or running any statement.
		if (id.length > 0) { // 判断是否存在要删除的id
			StringBuffer sb = new StringBuffer(); // 创建一个线程安全的可变字符序列类
			for (int i = 0; i < id.length; i++) { // 循环要删除的历史条数
				sb.append('?'); // 将占位符拼接到sb中
				sb.append(','); // 将逗号拼接到sb中
			}
			sb.deleteCharAt(sb.length() - 1); // 删除最后一个字符","
			// 现在的sb 中的内容是 ?,?,?,?
			db = helper.getWritableDatabase();
			// 执行删除。完整的语句 delete from tb_info where ble_addr in (?,?,?,?) 其中？的内容是id
			db.execSQL("delete from tb_info where ble_addr in (" + sb + ")", (Object[]) id);
		}
	}

	/**
	 * 删除tb_info所有数据
	 */
	public void delete_all() {
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_info");
	}

	/**
	 * 查询tb_info中从limit1开始的limit2条数据
	 * 
	 * @param limit1
	 * @param limit2
	 * @return
	 */
	public List<Tb_info> getScrollData(int limit1, int limit2) {
		db = helper.getWritableDatabase();

		List<Tb_info> tb_infos = new ArrayList<Tb_info>();
		// SQLite reads limit a,b as offset a and count b, so limit1 10 and limit2 5 return the
		// 11th to 15th rows, in whatever order SQLite yields them since there is no order by.
		Cursor cursor = db.rawQuery("select * from tb_info limit ?,?", new String[] { String.valueOf(limit1),String.valueOf(limit2) });
		Tb_info tb_info = null;
		while (cursor.moveToNext()) {
			tb_info = new Tb_info(cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("ble_addr")), cursor.getBlob(cursor.getColumnIndex("cpyte")),
					cursor.getInt(cursor.getColumnIndex("rssi")), cursor.getString(cursor.getColumnIndex("car_number")),
					cursor.getInt(cursor.getColumnIndex("car_image")), cursor.getString(cursor.getColumnIndex("ein")),
					cursor.getString(cursor.getColumnIndex("keyid")));
			tb_infos.add(tb_info);
		}
		cursor.close();

		return tb_infos;
	}

	/**
	 * 查询tb_info记录数量
	 * 
	 * @return
	 */
	public long getCount() {
		db = helper.getWritableDatabase();
		// count(*) yields one row whose first column is the total; finally closes the cursor on
		// both return paths.
		Cursor cursor = db.rawQuery("select count(*) from tb_info", null);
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
