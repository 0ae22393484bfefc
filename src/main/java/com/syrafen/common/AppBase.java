package com.syrafen.common;

import com.syrafen.spboard.Dbg;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

/**
 * The application base: device identity, touch feedback and the software update.
 */
public class AppBase extends Application {

	private SoftwareUpdater updater;

	/**
	 * Built on first use, so a start without storage builds no updater until a download or install
	 * is asked for.
	 */
	private SoftwareUpdater updater() {
		if (updater == null)
			updater = new SoftwareUpdater(this);
		return updater;
	}

	/** the device's IMEI, or null when the phone does not give it */
	public String getImei() {
		// Any failure, such as a missing permission, is logged and gives null instead of stopping
		// the caller.
		try {
			return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			Dbg.e(e);
			return null;
		}
	}

	public String getUserKey() {
		return new FileMangler().getDeviceId(this);
	}

	/** each start with the storage checks for updates once, when the app's own start is done */
	@Override
	public void onCreate() {
		super.onCreate();
		if (Helpers.hasMedia())
			new Handler().post(new Runnable() {
				public void run() {
					updater().checkForUpdates(getImei(), getUserKey());
				}
			});
	}

	public void downloadUpdate() {
		updater().getUpdate(getImei(), getUserKey());
	}

	public void installUpdate() {
		updater().install();
	}

	public void vibrate() {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
	}
}
