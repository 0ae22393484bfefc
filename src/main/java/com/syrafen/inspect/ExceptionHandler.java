package com.syrafen.inspect;

import android.content.Context;

import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Keeps a report of every incident in the app's files and sends the waiting ones to the
 * report server.
 */
public class ExceptionHandler {

	private static File folder;

	/**
	 * At the start (startup true) the waiting reports are sent only when the user allows
	 * automatic reports; otherwise they are sent now. Returns how many reports wait.
	 */
	public static synchronized int register(Context context, boolean startup) {
		// Must run before incident, which drops reports while folder is null.
		folder = new File(context.getFilesDir(), "reports");
		folder.mkdirs();
		final File[] reports = folder.listFiles();
		// Sending runs on its own thread; the count returned still includes the reports that
		// sending will delete.
		if (reports.length > 0 && (!startup || AppSettings.getInstance(context).getAutoReports())) {
			new Thread() {
				public void run() {
					send(reports);
				}
			}.start();
		}
		return reports.length;
	}

	public static synchronized void incident(Throwable t) {
		Dbg.e(t);
		if (folder == null)
			return;
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		try {
			// The current file count is added to the time, so two incidents in the same
			// millisecond get different names.
			OutputStream out = new FileOutputStream(new File(folder, "r" + System.currentTimeMillis() + "_" + folder.list().length));
			out.write(text.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Dbg.e(e);
		}
	}

	private static void send(File[] reports) {
		// Each report goes in its own request, so one failure does not stop the rest.
		for (File report : reports) {
			try {
				String body = "app_name=" + URLEncoder.encode(Constants.APP_CODENAME, "UTF-8")
						+ "&app_release=" + URLEncoder.encode(Constants.APP_RELEASE, "UTF-8")
						+ "&app_user=" + URLEncoder.encode(String.valueOf(G.USER), "UTF-8")
						+ "&report=" + URLEncoder.encode(new String(Files.readAllBytes(report.toPath()), "UTF-8"), "UTF-8");
				HttpURLConnection connection = (HttpURLConnection) new URL(Constants.ERR_URL).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.getOutputStream().write(body.getBytes("UTF-8"));
				// Only a 200 reply removes the file; any other reply or exception keeps it for the
				// next send.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					report.delete();
				connection.disconnect();
			} catch (Exception e) {
				Dbg.e(e);
			}
		}
	}
}
