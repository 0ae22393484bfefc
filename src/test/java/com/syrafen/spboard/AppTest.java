package com.syrafen.spboard;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import android.os.Environment;
import android.preference.PreferenceManager;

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
 * the manifest (App checks the storage in onCreate, so the application is created lazily).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

	protected static final String DEVICE_KEY = "61234567";
	protected static final String DEVICE_CODE = "AbCdEfGh";

	protected App app;
	private MockedConstruction<FileMangler> mangler;

	protected App start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (App) RuntimeEnvironment.getApplication();
		return app;
	}

	/**
	 * The test's own way behind the licence: its FileMangler gives a device key and code (the
	 * real one has no key), and the terms are taken as accepted.
	 */
	protected App startBehindLicence() {
		mangler = Mockito.mockConstruction(FileMangler.class, (mock, context) -> {
			when(mock.getDeviceId(any())).thenReturn(DEVICE_KEY);
			when(mock.getDeviceUnlock(anyString())).thenReturn(DEVICE_CODE);
		});
		start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("accl", 1004).commit();
		return app;
	}

	@After
	public void closeMangler() {
		if (mangler != null)
			mangler.close();
	}
}
