/*
 * Every test gets a fresh UpdateServer before it runs and stops it afterwards. Each test starts
 * the app, then restarts it with an About screen showing, so the check's answer appears as a
 * dialog. It then waits for that dialog, the installer, or a report held by the server. The
 * start's own check tells the server the app name, which is then used to publish a build.
 */
package com.syrafen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.AppTest;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.About;
import com.syrafen.spboard.view.SettingsView;
import com.syrafen.stubs.UpdateServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Update check, download and install, and the error reports, against the stand-in server. */
public class UpdateTest extends AppTest {

	/**
	 * stopServerNow sets this to null, so the After hook skips stopping it a second time.
	 */
	private UpdateServer server;

	@Before
	public void serve() throws Exception {
		server = new UpdateServer(80);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private void stopServerNow() {
		server.stop();
		server = null;
	}

	private static boolean latestIs(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The check matches either the trimmed message or the title, so one helper serves both
		// kinds of dialog.
		return d != null && (text.equals(String.valueOf(shadowOf(d).getMessage()).trim())
				|| text.equals(String.valueOf(shadowOf(d).getTitle())));
	}

	/** the app name that the start's update check asked the server about */
	private String appName() {
		return server.asked().get(0);
	}

	/** the app starts again with a fresh About screen showing (Robolectric prepares a reused dialog only once) */
	private void restartShows(String text) {
		ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
		// Calling onCreate again posts a new update check, just as a start does.
		app.onCreate();
		waitFor(() -> latestIs(text));
		about.pause().stop().destroy();
	}

	/** a start whose check finds the update, then "Tak" (with the server gone when serverGone) */
	private void restartAndAccept(boolean serverGone) {
		Robolectric.buildActivity(About.class).setup();
		app.onCreate();
		waitFor(() -> latestIs("Nowa wersja..."));
		if (serverGone)
			stopServerNow();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean serverHolds(String marker) {
		for (String report : server.reports())
			if (URLDecoder.decode(report, StandardCharsets.UTF_8).contains(marker))
				return true;
		return false;
	}

	@Test
	public void updateFoundIsDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = new byte[5000];
		// Byte i holds i modulo 256, so a shifted or truncated copy fails the comparison.
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) i;
		start();
		server.addBuild(appName(), apk);

		restartAndAccept(false);
		// The loop idles until the download has ended in an install activity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// kept in the app's own folder, where no other app can replace it
		assertEquals(app.getFilesDir(), new File(install.getData().getPath()).getParentFile());
		ProgressDialog progress = null;
		// Among every dialog shown, the one with the download message is the progress dialog; it
		// must have reached 100 and be closed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && "Pobieranie aktualizacji...".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				progress = (ProgressDialog) d;
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void checkWithoutUpdateOrWithAServerErrorShowsTheInfo() throws Exception {
		start();
		restartShows("Brak nowych aktualizacji.");
		// the stand-in refuses a check that names no device
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
		restartShows("Brak numeru urządzenia (app_imei)");
		stopServerNow();
		restartShows("Wystąpiły problemy z serwerem. Spróbuj później.");
	}

	@Test
	public void failedDownloadShowsItsMessage() throws Exception {
		start();
		server.addBuild(appName(), new byte[100]);
		restartAndAccept(true);
		waitFor(() -> latestIs("Nie udało się pobrać aktualizacji. Spróbuj ponownie później."));
		// No installer may start after a failed download.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void settingsButtonSendsTheWaitingReports() throws Exception {
		start();
		// The incident goes into the reports folder, and the settings button sends it without
		// waiting for a start.
		ExceptionHandler.incident(new IllegalStateException("raport z ustawien"));
		SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
		settings.findViewById(R.id.SettRepoSend).performClick();
		waitFor(() -> serverHolds("raport z ustawien"));
	}

	@Test
	public void reportsAreSentAtTheStartOnlyWhenAutomaticReportsAreOn() throws Exception {
		start();
		ExceptionHandler.incident(new IllegalStateException("raport ze startu"));
		app.onCreate();
		// A fixed pause gives any sending thread time to reach the server, because the absence of
		// a report cannot be waited for.
		Thread.sleep(500);
		assertTrue(server.reports().isEmpty());
		AppSettings.getInstance(app).setAutoReports(true);
		app.onCreate();
		waitFor(() -> serverHolds("raport ze startu"));
	}
}
