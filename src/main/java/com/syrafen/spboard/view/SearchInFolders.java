/*
 * Lets the user pick an image file by name prefix from a folder tree and returns its absolute path
 * to the caller. onCreate takes the starting folder from the BASE extra and the prefix from the
 * saved state or the PHRASE extra, then either starts a SearchTask or reuses a list retained from
 * the previous instance. The task walks the tree off the UI thread through the fnf filter, sorts
 * the hits and hands them to mFiles on the UI thread, which FilesAdapter reads to draw rows with
 * thumbnails. Tapping a row puts its path in the RESULT extra and finishes with RESULT_OK; leaving
 * any other way yields RESULT_CANCELED.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.spboard.App;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.PolishHelpers;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.view.common.LazyAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SearchInFolders extends TmfActivity
{
	public static final String BASE = "base";
	public static final String PHRASE = "phrase";
	public static final String RESULT = "path";

	private static final String SAVE_FILTER = "filter";

	private App app;
	private FilesAdapter mAdapter;
	private LayoutInflater mInflater;

	/**
	 * Root folder of the walk, taken from the BASE extra; search passes it to the task together
	 * with the phrase.
	 */
	private String path;

	/**
	 * Decides which entries the walk sees. Every directory passes so the walk can descend into it,
	 * while a file passes only if it is readable, its normalized name starts with mFilter and it
	 * ends in .png, .jpg or .jpeg. The extension test is case-sensitive, so with mFilter "ko" the
	 * file kot.jpeg passes but kot.gif and kot.JPG do not. mFilter is read at the moment each file
	 * is visited, not taken from the phrase argument of searchFor.
	 */
	FileFilter fnf = new FileFilter()
	{
		public boolean accept(File pathname)
		{
			boolean accepted = true;
			final String name = pathname.getName();

			if (!pathname.isDirectory()) {

				// if it can't be read, not interested
				if (!pathname.canRead()) {
					return false;
				}

				if (mFilter.length() != 0) {
					// Only the file name is normalized here, not mFilter, so a filter taken
					// straight from the intent must already be in the same form to match. The edit
					// box's text is normalized by onFilterChanged.
					if (!PolishHelpers.normalize(name).startsWith(mFilter)) {
						return false;
					}
				}

				final boolean isPng = name.endsWith(".png");
				final boolean isJpg = name.endsWith(".jpg");
				final boolean isJpeg = name.endsWith(".jpeg");

				accepted = isPng || isJpg || isJpeg;
			}

			return accepted;
		}
	};

	private EditText mFilterView;
	/**
	 * Current prefix. It changes only when Enter is pressed in the box, so typing alone starts
	 * nothing; onSaveInstanceState keeps it across a restart.
	 */
	private String mFilter = "";
	/**
	 * Rows shown by the adapter, changed only on the UI thread: onProgressUpdate replaces its
	 * contents, and a list retained from the previous instance may replace the whole object in
	 * onCreate.
	 */
	ArrayList<DataRouter.PackageEntry> mFiles = new ArrayList<DataRouter.PackageEntry>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = app();

		setContentView(R.layout.search_in_folders);
		// Default result, so backing out without a pick reports cancellation; onItemClicked
		// overwrites it.
		setResult(RESULT_CANCELED);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mAdapter = new FilesAdapter(getApplicationContext());
		ListView lv = (ListView) findViewById(R.id.OFList);
		lv.setAdapter(mAdapter);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View view, int pos, long id)
			{
				onItemClicked(pos);
			}
		};
		lv.setOnItemClickListener(listener);

		// A saved filter wins over the intent's phrase, so a recreated activity searches for what
		// was last entered with Enter rather than for the starting phrase.
		if (savedInstanceState != null)
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		else
			mFilter = getIntent().getStringExtra(PHRASE);

		path = getIntent().getStringExtra(BASE);

		// After a configuration change the list retained from the previous instance's finished
		// search is reused instead of walking the tree again.
		if (getLastNonConfigurationInstance() == null) {
			search(mFilter);
		}
		else {
			mFiles = (ArrayList<DataRouter.PackageEntry>) getLastNonConfigurationInstance();
			mAdapter.notifyDataSetChanged();
		}

		final View v = findViewById(R.id.OFClearFilter);
		View.OnClickListener clearFilter = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clearFilter();
			}
		};
		v.setOnClickListener(clearFilter);

		mFilterView = (EditText) findViewById(R.id.OFFilter);

		mFilterView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean consumed = false;
				// Only an Enter key-down is handled; editor actions that arrive with a null event
				// fall through and return false, leaving the default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// This logs the previous filter, since mFilter is only updated by the next
					// line.
					Dbg.d("ENTER, search: " + mFilter);
					onFilterChanged(mFilterView.getEditableText().toString());
					search(mFilter);
					consumed = true;
				}

				return consumed;
			}
		});

		mFilterView.setText(mFilter);
}

	/**
	 * Hands the result list to the next instance across a configuration change. onCreate picks it
	 * up through getLastNonConfigurationInstance. While a search still runs (its spinner shows) its
	 * results reach only this instance, so none is handed on and the next instance searches again.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		return isShowingWaiting() ? null : mFiles;
	}

	private void search(String phrase)
	{
		// A null or empty phrase shows an error and starts nothing, which is also what happens at
		// launch when the PHRASE extra is absent.
		if (phrase != null && phrase.length() != 0) {
			showWaitingDialog("Proszę czekać...");

			// Old rows are cleared before the task starts, so the list stays empty while the
			// spinner shows.
			mFiles.clear();
			mAdapter.notifyDataSetChanged();
			
			// Task parameters are positional: index 0 is the phrase and index 1 the root folder,
			// read in that order by doInBackground.
			new SearchTask().execute(phrase, path);
		}
		else {
			showErrorDialog("Należy wpisać przynajmniej pierwszą literę szukanej nazwy.");
		}
	}

	protected void onFilterChanged(String text)
	{
		// Lowercases before normalizing, so typing "Kot" stores the normalized form of "kot" as
		// the prefix that fnf compares with.
		mFilter = PolishHelpers.normalize(text.toLowerCase());
		Dbg.d("filter changed to " + mFilter);	
	}

	protected void clearFilter()
	{
		// Empties only the box; mFilter and the shown results stay until the next Enter.
		mFilterView.getText().clear();
	}

	protected void onItemClicked(int pos)
	{
		// pos indexes mFiles directly, matching getItemId, which returns the position itself.
		DataRouter.PackageEntry f = mFiles.get(pos);
		String path = f.path;
		Intent i = new Intent();
		i.putExtra(RESULT, path);
		setResult(RESULT_OK, i);
		finish();
	}

	public class FilesAdapter extends LazyAdapter
	{
		public FilesAdapter(Context cntx)
		{
			super(cntx);
		}

		public int getCount()
		{
			return mFiles.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses a recycled row when one is given, shows the entry's name and asks displayImage
		 * for a 96 by 96 thumbnail of the entry's path.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.search_result_item, null);
			}

			DataRouter.PackageEntry f = mFiles.get(position);

			ImageView sym = (ImageView) v.findViewById(R.id.OFIImage);
			displayImage(f.path, sym, 96, 96, true);

			TextView text = (TextView) v.findViewById(R.id.OFIText);
			text.setText(f.name);

			return v;
		}

		/**
		 * Wraps getBitmap so that any failure, including the crypto and I/O exceptions it
		 * declares, is logged and yields a null bitmap instead of propagating.
		 */
		public Bitmap makeImage(String name, int width, int height)
		{
			Bitmap b = null;
			try {
				b = getBitmap(name, width, height);
			}
			catch (Exception e) {
				Dbg.e(e);
			}

			return b;
		}

		/**
		 * A path containing ":/" is opened through the app's router, which is asked twice so the
		 * decoder receives two separate streams of the same file; any other path is decoded
		 * straight from the file system at the requested size.
		 */
		private Bitmap getBitmap(String imfile, int desired_w, int desired_h)
			throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IOException
		{
			Bitmap b;
			if (imfile.contains(":/")) {
				b = BitmapHelpers.decodeBitmap(app.getRouter().getFileStream(imfile), app.getRouter().getFileStream(imfile), desired_w, desired_h);
			}
			else {
				b = BitmapHelpers.decodeBitmap(imfile, desired_w, desired_h);
			}
			return b;
		}

		public String getId()
		{
			return "fopkg";
		}
	}

	protected class SearchTask extends AsyncTask<String, Integer, String>
	{
		Cmpr cmpr = new Cmpr();
		/**
		 * Hits of this run, filled on the background thread and copied into mFiles on the UI
		 * thread.
		 */
		ArrayList<DataRouter.PackageEntry> found = new ArrayList<DataRouter.PackageEntry>();
		
		// walks the directory tree recursively, collecting the matching image files
		protected void searchFor(String maybeDir, String phrase) {

			String my_path = maybeDir + "/";
			File f = new File(my_path);

			// listFiles returns null when the path is not a directory or cannot be listed;
			// treating that as an empty array quietly ends this branch.
			File[] files = f.listFiles(fnf);
			if (files == null) {
				files = new File[0];
			}

			for (File file : files) {
				// Directories passed fnf unconditionally, so each one is descended; only files
				// become entries, each marked as not a directory and carrying its absolute path.
				if (file.isDirectory()) {
					searchFor(my_path + file.getName(), phrase);
				}
				else {
					DataRouter.PackageEntry entry = new DataRouter.PackageEntry();
					entry.isDir = false;
					entry.name = file.getName();
					entry.path = file.getAbsolutePath();
					found.add(entry);
				}
			}
		}

		protected String doInBackground(String... par)
		{
			try {

				String phrase = par[0];
				String base = par[1];

				// The walk fills the task's own list. mFiles, which the adapter reads, takes it over
				// on the UI thread through publishProgress.
				searchFor(base, phrase);
				
				// Sorting happens on the background thread, before the list is published.
				Collections.sort(found, cmpr);

			}
			catch (Exception e) {
				Dbg.e(e);
			}
			finally {
				// Publishing from finally means a walk that threw partway still shows what it
				// found so far, unsorted if the exception came before the sort, and onPostExecute
				// still removes the spinner.
				publishProgress();
			}

			return "COMPLETE!";
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			mFiles.clear();
			mFiles.addAll(found);
			mAdapter.notifyDataSetChanged();
			// Reports the number of hits, zero included.
			showToast("Pasujących: " + mFiles.size());
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Closes the spinner; until then onRetainNonConfigurationInstance hands nothing on.
			removeWaitingDialog();
		}
		
		class Cmpr implements Comparator<DataRouter.PackageEntry>
		{
			@Override
			public int compare(DataRouter.PackageEntry lhs, DataRouter.PackageEntry rhs)
			{
				// Compares lowercased, normalized names with String.compareTo, that is by UTF-16
				// code unit, so letter case does not affect the order.
				String l = PolishHelpers.normalize(lhs.name.toLowerCase());
				String r = PolishHelpers.normalize(rhs.name.toLowerCase());
				return l.compareTo(r);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the filter is saved. The result list of a finished search survives rotation through
		// onRetainNonConfigurationInstance instead.
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}
}
