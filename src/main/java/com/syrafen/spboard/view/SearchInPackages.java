/*
 * Lets the user pick a file from the app's external packages by a name prefix and returns its path
 * to the caller. onCreate takes the phrase from the saved state or the PHRASE extra, then either
 * starts a SearchTask or reuses a list retained from the previous instance. The task asks the
 * app's DataRouter for the package names and queries each one with that package's prefix plus the
 * phrase, collecting hits off the UI thread and handing them to mFiles on the UI thread for
 * FilesAdapter to show. Tapping a row puts its path in the RESULT extra and finishes with
 * RESULT_OK; otherwise the result stays RESULT_CANCELED.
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

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SearchInPackages extends TmfActivity
{
	public static final String PHRASE = "phrase";
	public static final String RESULT = "path";

	private static final String SAVE_FILTER = "filter";

	private App app;
	private FilesAdapter mAdapter;
	private LayoutInflater mInflater;


	private EditText mFilterView;
	private String mFilter = "";
	/**
	 * Rows read by the adapter, changed only on the UI thread, by onProgressUpdate or by a list
	 * retained across a configuration change.
	 */
	ArrayList<DataRouter.PackageEntry> mFiles = new ArrayList<DataRouter.PackageEntry>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = app();

		setContentView(R.layout.search_in_pkgs);
		// Default result for backing out without a pick; onItemClicked overwrites it.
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

		// A saved filter wins over the intent's phrase, so a recreated activity repeats the last
		// search entered with Enter.
		if (savedInstanceState != null)
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		else
			mFilter = getIntent().getStringExtra(PHRASE);

		// Reuses the list of a finished search retained across a configuration change instead of
		// searching again.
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
				// Only an Enter key-down is handled; editor actions with a null event return false
				// and keep the default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					Dbg.d("ENTER, search: " + mFilter);
					// The raw box text becomes the query, without the lowercasing and normalizing
					// that onFilterChanged applies.
					mFilter = mFilterView.getEditableText().toString();
					search(mFilter);
					consumed = true;
				}

				return consumed;
			}
		});

		mFilterView.setText(mFilter);
}

	/**
	 * While a search still runs (its spinner shows) its results reach only this instance, so none
	 * is handed on and the next instance searches again.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		return isShowingWaiting() ? null : mFiles;
	}

	private void search(String phrase)
	{
		// A null or empty phrase shows an error instead of starting a search, as at launch without
		// a PHRASE extra.
		if (phrase != null && phrase.length() != 0) {
			showWaitingDialog("Proszę czekać...");

			mFiles.clear();
			mAdapter.notifyDataSetChanged();
			
			// Only the phrase is passed; the package list is fetched from the router inside the
			// task.
			new SearchTask().execute(phrase);
		}
		else {
			showErrorDialog("Należy wpisać przynajmniej pierwszą literę szukanej nazwy.");
		}
	}

	protected void onFilterChanged(String text)
	{
		mFilter = PolishHelpers.normalize(text.toLowerCase());
		Dbg.d("filter changed to " + mFilter);	
	}

	protected void clearFilter()
	{
		// Clears only the box; mFilter and the listed results keep their values.
		mFilterView.getText().clear();
	}

	protected void onItemClicked(int pos)
	{
		// pos indexes mFiles directly, matching getItemId, which returns the position.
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
		 * Reuses a recycled row when one is given, shows the entry's name and requests a 96 by 96
		 * thumbnail of its path through displayImage.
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
		 * Any exception from getBitmap is logged and turns into a null bitmap rather than
		 * propagating.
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
		 * Paths containing ":/" are read through the router, opened twice so the decoder gets two
		 * separate streams of the same file; other paths are decoded from the file system.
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

	/**
	 * Plain holder of a name, a path and directory and package flags, each returned by a getter.
	 */
	public static class PkgFilexxx
	{
		public boolean isDir;
		public boolean isPkg;
		public String name;
		public String path;

		public boolean isDirectory()
		{
			return isDir;
		}

		public boolean isPackage()
		{
			return isPkg;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}
	}

	protected class SearchTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Hits from all packages in query order: package by package, each package's hits in the
		 * order find returns them, with no sorting.
		 */
		ArrayList<DataRouter.PackageEntry> found = new ArrayList<DataRouter.PackageEntry>();

		protected String doInBackground(String... par)
		{
			try {

				String phrase = par[0];
				// If this call or any find call throws, the loop stops and only the packages
				// already searched contribute results.
				String[] pks = app.getRouter().getExtPackages();

				// The task's own list is filled here. mFiles, which the adapter reads, takes it over
				// on the UI thread, only once, through publishProgress in the finally block.
				for (String pkg : pks) {
					Dbg.d("looking into package " + pkg);
					// Each query is the package's prefix followed by the phrase, so phrase "ko" is
					// searched as getPackagePrefix(pkg) + "ko" in every package.
					ArrayList<DataRouter.PackageEntry> files = app.getRouter().find(DataRouter.getPackagePrefix(pkg) + phrase);
					found.addAll(files);
				}
			}
			catch (Exception e) {
				Dbg.e(e);
			}
			finally {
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
			// Replaces the rows wholesale with this run's hits, which may be empty after an early
			// exception.
			mFiles.clear();
			mFiles.addAll(found);
			mAdapter.notifyDataSetChanged();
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
			// Removes the spinner, after which onRetainNonConfigurationInstance hands the list on
			// to a recreated instance.
			removeWaitingDialog();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the filter text is persisted. The results of a finished search travel through
		// onRetainNonConfigurationInstance.
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}
}
