package com.syrafen.spboard;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syrafen.common.AUStatus;
import com.syrafen.common.SoftwareUpdater;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host does: the SD card is mounted, then Robolectric creates App from
 * the manifest (App checks the storage in onCreate, so the application is created lazily) and
 * the phone gives its IMEI.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

	protected static final String DEVICE_KEY = "61234567";
	protected static final String DEVICE_CODE = "AbCdEfGh";
	protected static final String IMEI = "358240051111110";

	protected App app;
	private MockedConstruction<FileMangler> mangler;

	/**
	 * Storage is mounted before the first getApplication(), because with lazy loading that call
	 * creates App and runs its onCreate storage check.
	 */
	protected App start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (App) RuntimeEnvironment.getApplication();
		// The IMEI is set before the looper runs anything the start posted, so that work sees it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// the update check that the start posts ends before any screen, so its answer shows nowhere
		waitFor(() -> updateCheckEnded(app));
		return app;
	}

	/** whether the app has told the result of an update check */
	static boolean updateCheckEnded(App app) {
		// Every broadcast since the app started is scanned, so an old result still counts.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (AUStatus.class.toString().equals(intent.getAction())
					&& new AUStatus(app, intent).STATUS.get() != SoftwareUpdater.STATUS_CHECK_STARTED)
				return true;
		return false;
	}

	/** runs the main looper until the background work has brought about cond */
	protected static void waitFor(BooleanSupplier cond) {
		// The deadline is 10 s. At about 20 ms a round that is some 500 rounds before "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before each check, so a result posted just now is seen without
			// another wait.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			LockSupport.parkNanos(20_000_000L);
		}
	}

	/**
	 * The test's own way behind the licence: its FileMangler gives a device key and code (the
	 * real one has no key), and the terms are taken as accepted.
	 */
	protected App startBehindLicence() {
		// The construction mock covers this thread until closeMangler closes it. Every FileMangler
		// built meanwhile gives these values.
		mangler = Mockito.mockConstruction(FileMangler.class, (mock, context) -> {
			when(mock.getDeviceId(any())).thenReturn(DEVICE_KEY);
			when(mock.getDeviceUnlock(anyString())).thenReturn(DEVICE_CODE);
		});
		start();
		// This needs the app, so it comes after start(). commit() writes before returning, so the
		// next read sees 1004.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("accl", 1004).commit();
		return app;
	}

	@After
	public void closeMangler() {
		// Only tests that called startBehindLicence opened one. Left open, it would keep replacing
		// FileMangler for later tests on this thread.
		if (mangler != null)
			mangler.close();
	}
}
