/*
 * Lets the user pick a folder through OpenFolder and proposes a package name from the folder's
 * last path segment. It then builds a package file from that folder in a background AsyncTask and
 * reopens the file to count its entries. Progress text is appended to a scrolling log through a
 * Handler, so the background thread can write to it. While the build runs, a Timer triggers a
 * progress update every second that logs the Item counters. The start button stays disabled until
 * a folder has been loaded, so path is set before build() can run.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.Item;
import com.syrafen.spboard.fs.Package;

import java.io.File;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class Builder extends TmfActivity {
	private static final int RCODE_FOLDER = 8;
	TextView logView;
	ScrollView logViewScroll;
	EditText packetNameView;
	Button startButton;
	Button pathButton;
	/**
	 * The Handler is created during field initialisation on the UI thread, so the runnables posted
	 * to it run there and can update the views.
	 */
	Handler loggingHandler = new Handler();
	private String path = null;
	private String name = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.builder);
		logView = (TextView) findViewById(R.id.BuildLog);

		pathButton = (Button) findViewById(R.id.BuildFindFolder);
		pathButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Builder.this,
						OpenFolder.class), RCODE_FOLDER);

			}
		});
		startButton = (Button) findViewById(R.id.BuildStart);
		startButton.setEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				build();
			}
		});
		packetNameView = (EditText) findViewById(R.id.BuilderPacketName);
		logViewScroll = (ScrollView) findViewById(R.id.BuilderScroll);
		log("Nalezy wybrać folder ze struturą katalogów do kompaktowania...");
	}

	/**
	 * Can be called from the background task. The text is appended on the Handler's thread, and
	 * the scroll is posted separately so it happens after the TextView has laid out the new line.
	 */
	private void log(final String toLog) {
		loggingHandler.post(new Runnable() {

			@Override
			public void run() {
				logView.setText(logView.getText() + toLog + "\n");
				logViewScroll.post(new Runnable() {
					public void run() {
						logViewScroll.fullScroll(View.FOCUS_DOWN);
					}
				});

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed folder pick leaves the current path and the start button
		// unchanged.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case RCODE_FOLDER:
			String path = data.getStringExtra("path");
			Dbg.d("File returned = " + path);
			load(path);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * remember the selected folder and propose a packet name from it
	 * 
	 * @param path
	 *            absolute path to the folder
	 */
	private void load(String path) {
		this.path = path;
		log(path + " selected");
		if (packetNameView.getText().toString().length() == 0) {
			// For example, '/sdcard/data/cards' splits into ['', 'sdcard', 'data', 'cards'] and
			// proposes 'cards', while '/' splits into an empty array and is rejected. A name is
			// only proposed when the field is empty, so a name the user typed is kept.
			String[] parts = path.split("/");
			if (parts.length < 2) {
				showErrorDialog("Nie można konwertować tego katalogu");
				return;
			} else {
				packetNameView.setText(parts[parts.length - 1]);
			}
		}
		startButton.setEnabled(true);
	}

	/**
	 * start compaction
	 */
	private void build() {
		// The name is captured here on the UI thread, so the background task reads the fields path
		// and name instead of the views.
		this.name = packetNameView.getText().toString();
		new BuildTask().execute(this);
	}

	protected class BuildTask extends AsyncTask<Context, Integer, String> {
		long time;

		private void startMeasure() {
			this.time = System.nanoTime();
		}

		/**
		 * Returns the seconds since the last startMeasure to three significant digits; for
		 * example, 1234567890 ns gives '1.23 s'.
		 */
		private String stopMeasure() {
			return String.format("%.3g s",
					(System.nanoTime() - time) / (1000.0 * 1000.0
							* 1000.0));
		}

		@Override
		protected String doInBackground(Context... params) {
			Timer updater = new Timer();
			// Calls publishProgress every 1000 ms, starting immediately; onProgressUpdate then
			// runs on the UI thread and logs the Item counters.
			updater.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					publishProgress();
				}
			}, 0, 1000);

			log("starting BUILD...... please wait");
			long processTime = System.nanoTime();
			try {
				Package newPkg = new Package();
				log("creating inodes struct of folder");
				startMeasure();
				newPkg.loadFolder(path);
				log("done in " + stopMeasure());
				// The millisecond timestamp in the file name keeps repeated builds with the same
				// name from writing to the same file.
				String outPath = Constants.BUILD_RESULTS + "/" + name
						+ System.currentTimeMillis() + ".mpkg";
				File outFile = new File(outPath);
				log("mkdirs: " + outFile.getParentFile().mkdirs());
				log("cnf: " + outFile.createNewFile());
				log("storing");
				startMeasure();
				newPkg.savePackage(outPath);
				log("done in " + stopMeasure());

				log("restoring");
				startMeasure();
				SortedMap<String, String> newmap = new TreeMap<String, String>();
				newPkg = new Package();
				// FILES_VERIFIED is a static counter, so it is reset before open() and read
				// afterwards as the number of entries found in the reopened file.
				Package.FILES_VERIFIED = 0;
				newPkg.open(outPath);
				log("found " + Package.FILES_VERIFIED + " entries");
				log("done in " + stopMeasure());
				log("OK!");
			} catch (Exception e) {
				log("ERROR !!!: " + e.getMessage());

				Dbg.e(e);
				log("error after creating " + Item.ITEMS + " items");
			} finally {
				// Runs on both success and failure. It stops the timer, logs the final counters,
				// and rewinds time to processTime so that stopMeasure reports the whole run rather
				// than only the last phase.
				updater.cancel();
				time = processTime;
				publishProgress();
				log("Process took " + stopMeasure());

			}

			// This value is returned even after an error, and onPostExecute ignores it and only
			// dismisses the waiting dialog.
			return "COMPLETE!";
		}

		@Override
		protected void onPreExecute() {
			showWaitingDialog("Please wait....");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			log("I:" + Item.ITEMS + ", F:" + Item.FILES + ", D:"
					+ Item.DIRECTORIES);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			log("cancelled");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			removeWaitingDialog();
		}
	}
}
