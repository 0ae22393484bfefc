/*
 * Each test checks one shared piece on its own. Tests that need the running app first call start,
 * which mounts the storage and waits out the update check of the start, so that check's broadcast
 * is not taken for the one under test.
 */
package com.syrafen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.syrafen.common.properties.PBundle;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.fs.ScopedInputStream;
import com.syrafen.spboard.view.About;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommonPartsTest extends AppTest {

	@Test
	public void settingsSurviveANewInstance() throws Exception {
		start();
		AppSettings.getInstance().setBoardColsVert(7);
		AppSettings.getInstance().setDialogFontSize(31f);
		AppSettings.getInstance().setPinForSettings("1234");
		// Clearing the private static by reflection makes getInstance build a new object, so the
		// reads below must come from the stored preferences and not from memory.
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		AppSettings settings = AppSettings.getInstance(app);
		assertEquals(7, settings.getBoardColsVert());
		assertEquals(31f, settings.getDialogFontSize(), 0f);
		assertEquals("1234", settings.getPinForSettings());
		settings.resetPinForSettings();
		assertFalse(settings.hasPinForSettings());
	}

	@Test
	public void updateStatusReachesTheActivityOnScreen() {
		start();
		Robolectric.buildActivity(About.class).setup();
		app.sendBroadcast(new AUStatus(app, SoftwareUpdater.STATUS_NO_UPD, "Serwer milczy"));
		// Idling the main looper delivers the broadcast, and the dialog that About shows in answer
		// must carry the error text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Serwer milczy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void scopedStreamReadsOnlyItsRegion() throws Exception {
		byte[] data = "naglowek|tresc|reszta".getBytes("UTF-8");
		// Offset 9 skips the first word and its bar, and size 5 covers exactly the middle word.
		// Asking for 64 bytes therefore yields 5, and the next read gives -1.
		ScopedInputStream in = new ScopedInputStream(new ByteArrayInputStream(data), 9, 5);
		byte[] buf = new byte[64];
		int n = in.read(buf, 0, buf.length);
		assertEquals(5, n);
		assertArrayEquals("tresc".getBytes("UTF-8"), java.util.Arrays.copyOf(buf, n));
		assertEquals(-1, in.read());
	}

	@Test
	public void bundlePropertyIsKeptUnderItsName() {
		MediaStatus msg = new MediaStatus(RuntimeEnvironment.getApplication(), MediaStatus.STATUS_MOUNTED);
		PBundle extra = new PBundle(msg, "extra");
		Bundle bundle = new Bundle();
		bundle.putString("plansza", "home");
		extra.set(bundle);
		assertTrue(extra.has());
		assertEquals("home", extra.get().getString("plansza"));
	}

	@Test
	public void sizeOfAFolderThatCannotBeListedIsZero() {
		// A folder that does not exist cannot be listed, and its size must come back as 0 rather
		// than an exception.
		assertEquals(0, Helpers.getDirSize(new File(RuntimeEnvironment.getApplication().getFilesDir(), "brak")));
	}
}
