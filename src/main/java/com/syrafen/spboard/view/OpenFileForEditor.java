/*
 * Lets the user browse external storage and pick a PNG or JPEG file, returning its full path as
 * the activity result under RESULT. setPath is the single refresh point: it rebuilds the
 * breadcrumb buttons from mPath, lists the directory through the name filter, sorts the result
 * into mFiles and notifies FilesAdapter, which reads mFiles directly. Filter edits, breadcrumb
 * clicks and directory clicks all go through setPath. Picking a file or getting a successful
 * search result ends the activity. The directory a file was last picked from is kept in
 * preferences and reopened on the next launch.
 */
package com.syrafen.spboard.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.PolishHelpers;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.common.LazyAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class OpenFileForEditor extends TmfActivity {

	/**
	 * Request code that onActivityResult matches against the SearchInFolders launch.
	 */
	private static final int RCODE_SEARCH = 5345435;
	FilesAdapter mAdapter;
	LayoutInflater mInflater;
	/**
	 * Current listing in display order. onItemClicked and FilesAdapter both index it by list
	 * position, so it is replaced only inside setPath, just before notifyDataSetChanged.
	 */
	File mFiles[] = new File[0];
	String mPath;
	private static final String SAVE_PATH = "path";
	private static final String SAVE_FILTER = "filter";
	public static final String RESULT = "path";
	public static final String PARAM_PATH = "path";
	private EditText mFilterView;
	private SharedPreferences mPrefs;
	private String mFilter = "";
	Cmpr cmpr = new Cmpr();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_file_for_editor);
		// Set up front so that leaving with Back, without choosing anything, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		mPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new FilesAdapter(getApplicationContext());
		ListView lv = (ListView) findViewById(R.id.OFList);
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position);
			}
		});

		mPrefs = getPreferences(MODE_PRIVATE);

		// Saved instance state takes precedence over preferences, so a recreated activity keeps
		// both the folder and the filter it was showing.
		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(SAVE_PATH);
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		} else if (mPrefs.contains(SAVE_PATH)) {
			String restoredPath = mPrefs.getString(SAVE_PATH, mPath);
			// A remembered path is accepted only when it lies under the current external storage
			// root; any other value leaves the listing at the root.
			if (restoredPath.startsWith(mPath)) {
				mPath = restoredPath;
			}
		}

		setPath(mPath);

		findViewById(R.id.OFClearFilter).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearFilter();
					}
				});

		mFilterView = (EditText) findViewById(R.id.OFFilter);
		mFilterView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onFilterChanged(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mFilterView.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the key-down of Enter starts a search; the key-up and actions that arrive
				// with no KeyEvent fall through as unhandled.
				if (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					Dbg.d("ENTER, search: " + mFilter);
					search(mFilter);
					return true;
				}
				return false;
			}
		});

	}

	private void search(String phrase) {
		Intent i = new Intent(this, SearchInFolders.class);
		i.putExtra("phrase", phrase);
		// The search base comes from the PARAM_PATH extra of the launching intent, not from the
		// folder currently shown.
		i.putExtra("base", getIntent().getStringExtra(PARAM_PATH));
		startActivityForResult(i, RCODE_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the search request is acted on; a cancelled search leaves this
		// picker open.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case RCODE_SEARCH:
				Dbg.i("search results arrived");
				finishWithResult(data.getStringExtra("path"));
				break;

			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	private void finishWithResult(String path) {
		Intent i = new Intent();
		i.putExtra(RESULT, path);
		setResult(RESULT_OK, i);
		finish();
	}

	protected void onFilterChanged(String text) {
		mFilter = text;
		// The filter is normalized the same way file names are in setPath's filter, so both sides
		// of the prefix match are comparable.
		mFilter = PolishHelpers.normalize(mFilter);
		Dbg.d("filter changed to " + mFilter);
		setPath(mPath);
	}

	protected void clearFilter() {
		// Clearing the text fires the TextWatcher, which calls onFilterChanged with an empty
		// string and relists the folder unfiltered.
		mFilterView.getText().clear();
	}

	protected void onItemClicked(int position) {
		File file = mFiles[position];
		String path = mPath + File.separator + file.getName();
		if (file.isDirectory()) {
			setPath(path);
		} else {

			// Stores the containing directory, not the file, so the next launch reopens the same
			// folder.
			mPrefs.edit().putString(SAVE_PATH, mPath).commit();
			finishWithResult(path);

		}

	}

	/**
	 * Orders entries by raw name with String.compareTo, which is case-sensitive: "Zoo.png" sorts
	 * before "apple.png", and folders are mixed in with files.
	 */
	class Cmpr implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}

	}

	final View.OnClickListener mButtonClicker = new View.OnClickListener() {
		public void onClick(View v) {
			Dbg.i("clicked -> " + v.getTag());
			setPath((String) v.getTag());
		}
	};

	/**
	 * Builds one breadcrumb button per path segment, each tagged with the absolute path up to that
	 * segment. For "/storage/emulated/0" the leading empty segment is skipped, and the buttons
	 * read "storage/", "emulated/" and "0/" with tags "/storage", "/storage/emulated" and
	 * "/storage/emulated/0".
	 */
	private void updateButtons() {

		LinearLayout holder = (LinearLayout) findViewById(R.id.OFButtonsHolder);
		holder.removeAllViews();
		String s[] = mPath.split(File.separator);

		StringBuffer sb = new StringBuffer(128);

		for (String p : s) {
			if (p.length() == 0)
				continue;
			sb.append(File.separator);
			sb.append(p);
			addButton(holder, p + "/", sb.toString());
		}
	}

	private void addButton(LinearLayout holder, String name, String path) {

		View v = mInflater.inflate(R.layout.open_file_button, null);
		Button btn = (Button) v.findViewById(R.id.OFButtonText);
		Dbg.i("setting btn " + name + " " + path);
		btn.setText(name);
		btn.setTag(path);
		btn.setOnClickListener(mButtonClicker);
		holder.addView(v);

	}

	protected void setPath(String newPath) {
		mPath = newPath;

		updateButtons();

		String path = mPath + "/";
		Dbg.d("Path=" + path);
		File f = new File(path);
		// Accepts an entry only when the filter is empty or its normalized name starts with the
		// filter. A passing directory is always kept; a passing file is kept only when it is
		// readable and its name ends in .png, .jpg or .jpeg. The suffix check is case-sensitive,
		// so "A.PNG" is hidden.
		FileFilter fnf = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				boolean ok = false;
				String fname = pathname.getName();
				if (mFilter.length() == 0
						|| PolishHelpers.normalize(fname).startsWith(mFilter)) {

					if (pathname.isDirectory()) {

						ok = true;

					} else if (pathname.canRead()) {
						if (fname.endsWith(".png"))
							ok = true;
						if (fname.endsWith(".jpg"))
							ok = true;
						if (fname.endsWith(".jpeg"))
							ok = true;
					}
				}
				return ok;
			}
		};

		mFiles = f.listFiles(fnf);
		// listFiles returns null when the path cannot be listed as a directory; an empty array
		// lets the adapter and onItemClicked work on zero rows.
		if (mFiles == null) {
			Dbg.w("file selection os invalid");
			mFiles = new File[0];
		} else {
			// Arrays.asList wraps the array itself, so sorting the list also reorders the array
			// before it is copied back.
			List<File> list = Arrays.asList(mFiles);
			Collections.sort(list, cmpr);
			mFiles = list.toArray(new File[0]);
		}

		mAdapter.notifyDataSetChanged();

	}

	public class FilesAdapter extends LazyAdapter {
		public FilesAdapter(Context cntx) {
			super(cntx);
		}

		@Override
		public int getCount() {
			// The row count follows mFiles, which setPath replaces before calling
			// notifyDataSetChanged.
			return mFiles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Recycled rows are reused as they are; the image and text below are overwritten for
			// every position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.open_file_item, null);
			}
			File file = mFiles[position];

			ImageView symbol = (ImageView) v.findViewById(R.id.OFIImage);
			if (file.isDirectory()) {
				symbol.setImageResource(R.drawable.folder);
			} else {
				// Files get a 96x96 thumbnail through LazyAdapter's displayImage.
				displayImage(file.getPath(), symbol, 96, 96, true);
			}

			TextView text = (TextView) v.findViewById(R.id.OFIText);
			text.setText(file.getName());

			return v;
		}

		@Override
		public Bitmap makeImage(String path, int width, int height) {
			// Any decode failure is logged and null is returned, so no exception escapes to the
			// caller.
			Bitmap b = null;
			try {
				b = getBitmap(path, width, height);
			} catch (Exception e) {
				Dbg.e(e);
			}
			return b;
		}

		private Bitmap getBitmap(String imfile, int desired_w, int desired_h)
				throws InvalidKeyException, IllegalBlockSizeException,
				BadPaddingException, NoSuchAlgorithmException,
				InvalidKeySpecException, NoSuchPaddingException, IOException {

			Bitmap bmp = null;

			// A path containing ":/" is treated as an entry inside a package: two separate streams
			// for it are opened through the app router and both are handed to decodeBitmap. Any
			// other path is decoded straight from the file system.
			boolean pkgImageSource = imfile.contains(":/");

			if (pkgImageSource) {

				// jest to obrazek spakowany
				bmp = BitmapHelpers.decodeBitmap(app().getRouter()
						.getFileStream(imfile), app().getRouter()
						.getFileStream(imfile), desired_w, desired_h);
			} else {

				// dane na karcie
				// is to plik
				bmp = BitmapHelpers.decodeBitmap(imfile, desired_w, desired_h);

			}

			return bmp;

		}

		@Override
		public String getId() {
			// Identifier this adapter reports to LazyAdapter.
			return "fof";
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both values are read back in onCreate, ahead of the preferences value.
		savedInstanceState.putString(SAVE_PATH, mPath);
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}

}
