/*
 * Exercises the two local table helpers through one Robolectric app context: Ble_infoDAO for
 * stored cars looked up by their Bluetooth address, and AppDAO for a single settings row. Each
 * test builds a DAO and runs add, find, update, count and delete in order. It checks every step
 * through the DAO's own reads and closes the DAO at the end.
 */
package com.dao;

import static org.junit.Assert.*;

import android.content.Context;

import com.welvilin.Tb_app;
import com.welvilin.Tb_info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J38: the local database as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void carsAreAddedFoundUpdatedPagedAndDeleted() {
		Ble_infoDAO dao = new Ble_infoDAO(context);
		for (int i = 0; i < 4; i++)
			dao.add(new Tb_info("car" + i, "AA:BB:CC:DD:EE:0" + i, new byte[] { (byte) i }, -60 - i, "A1234" + i, i, "VIN" + i, "" + i));
		assertEquals(4, dao.getCount());

		Tb_info found = dao.find("AA:BB:CC:DD:EE:02");
		assertEquals("car2", found.getname());
		assertArrayEquals(new byte[] { 2 }, found.getcpyte());
		assertNull(dao.find("00:00:00:00:00:00"));
		assertTrue(dao.find_carnumber_is_true("A12343"));
		assertFalse(dao.find_carnumber_is_true("B99999"));

		found.setcar_number("B88888");
		found.setrssi(-40);
		dao.update(found);
		Tb_info updated = dao.find("AA:BB:CC:DD:EE:02");
		assertEquals("B88888", updated.getcar_number());
		assertEquals(-40, updated.getrssi());

		// getScrollData(1, 2) must return two rows starting with car1. An offset of 10 past four
		// rows must give an empty list, not an error.
		List<Tb_info> page = dao.getScrollData(1, 2);
		assertEquals(2, page.size());
		assertEquals("car1", page.get(0).getname());
		assertTrue(dao.getScrollData(10, 5).isEmpty());

		// Deletes two addresses in one call. The count of two afterwards shows that the call with
		// no addresses removes nothing more, and delete_all then empties the table.
		dao.delete("AA:BB:CC:DD:EE:00", "AA:BB:CC:DD:EE:01");
		dao.delete();
		assertEquals(2, dao.getCount());
		dao.delete_all();
		assertEquals(0, dao.getCount());
		dao.close();
	}

	@Test
	public void appSettingsRowIsAddedUpdatedAndCleared() {
		AppDAO dao = new AppDAO(context);
		assertNull(dao.find());
		// add and then update with different values. The find must return the updated password,
		// flag and volume, and the count stays one, so update rewrites the single row instead of
		// adding a second.
		dao.add(new Tb_app("123456", 1, 0, "AA:BB:CC:DD:EE:FF", "0", 2, 7, new byte[] { 9, 8 }));
		dao.update(new Tb_app("654321", 0, 1, "AA:BB:CC:DD:EE:FF", "3", 2, 5, new byte[] { 1 }));
		Tb_app app = dao.find();
		assertEquals("654321", app.getPassword());
		assertEquals(1, app.getpasswordEn());
		assertEquals(5, app.getvolume());
		assertEquals(1, dao.getCount());
		dao.delete();
		assertEquals(0, dao.getCount());
		dao.close();
	}
}
