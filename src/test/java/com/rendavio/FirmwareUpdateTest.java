package com.rendavio;

import static com.rendavio.Session.*;
import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.car.KeyBox;
import stubs.server.AppServer;

/** J27 firmware OTA: the box's version, the server's newer file, the OTA link to the key-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	private static final String PHONE = "13800000027";

	private KeyBox box;
	private UpdateActivity update;

	@Before
	public void phone() throws Exception {
		Session.fresh();
		Session.bluetoothPhone();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		box = box(1);
		loggedIn(PHONE, 1);
		update = fromMine(linkedMain(box), R.id.update, UpdateActivity.class);
	}

	@Test
	public void newerFirmwareIsSentAndTheBoxRestartsWithIt() throws Exception {
		String newer = AppServer.state().firmware.getString("version");
		assertNotEquals(newer, box.firmware());
		click(update, R.id.update_ota);
		assertTrue("offer", box.await(() -> "是否进行更新？".equals(message()), LINK_MS));
		click(dialog().findViewById(R.id.popup_ok));

		assertTrue("progress dialog", box.await(() -> dialog().findViewById(R.id.progress) != null, LINK_MS));
		ProgressBar progress = dialog().findViewById(R.id.progress);
		assertTrue("new version", box.await(() -> newer.equals(box.firmware()), LINK_MS));
		assertEquals("progress", 100, progress.getProgress());
		String done = app().getString(R.string.update_complete);
		assertTrue("reconnected, complete", box.await(() -> done.equals(message()), 3 * LINK_MS));
		assertTrue(box.isAuthenticated());
	}

	@Test
	public void leavingWhileTheFileDownloads() throws Exception {
		click(update, R.id.update_ota);
		assertTrue("offer", box.await(() -> "是否进行更新？".equals(message()), LINK_MS));
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick()); // the file downloads: the user goes back
		destroy(update);
		assertTrue("update asked", box.await(() -> box.received().stream().anyMatch(f -> f.startsWith("0100F002F005")), LINK_MS));
		box.idle(1000);
	}

	@Test
	public void noUpdateWhenRefusedOrNotNewerOrKeyBorrowed() throws Exception {
		String old = box.firmware();
		box.setOtaAccepted(false);
		click(update, R.id.update_ota);
		assertTrue("offer", box.await(() -> "是否进行更新？".equals(message()), LINK_MS));
		click(dialog().findViewById(R.id.popup_ok));
		assertTrue("refused", box.await(() -> "升级失败，设备拒绝升级".equals(message()), LINK_MS));
		assertEquals(old, box.firmware());

		box.setFirmware(AppServer.state().firmware.getString("version"));
		click(update, R.id.update_ota);
		assertTrue("not newer", box.await(() -> "当前已是最新版本".equals(toast()), LINK_MS));

		app().lendid = 1;
		click(update, R.id.update_ota);
		assertEquals("授权用户无权使用", toast());
	}

	private static String message() {
		Dialog d = dialog();
		TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.popup_message01);
		return t == null ? null : t.getText().toString();
	}
}
