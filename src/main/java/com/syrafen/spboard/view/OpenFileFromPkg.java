/*
 * Lets the user browse the contents of data packages through the app's DataRouter and pick a PNG
 * entry, returning its router path as the activity result under RESULT. An empty path is the top
 * level, where each package from getExtPackages is listed as a folder; any other path is listed
 * with DataRouter.list. setPath is the refresh point: setPathImp rebuilds the breadcrumbs and then
 * refills and sorts mFiles, after which setPath notifies FilesAdapter. If listing throws, setPath
 * falls back to the top level. Filter edits, breadcrumbs and folder clicks all go through setPath.
 * Picking an entry or getting a search result ends the activity, and the folder it came from is
 * remembered in preferences.
 */
package com.syrafen.spboard.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.syrafen.spboard.App;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.PolishHelpers;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.view.common.LazyAdapter;

import java.io.File;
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

public class OpenFileFromPkg extends TmfActivity {

	/**
	 * Request code that onActivityResult matches against the SearchInPackages launch.
	 */
	private static final int RCODE_SEARCH = 5345435;
	private FilesAdapter mAdapter;
	private LayoutInflater mInflater;
	
	String mPath;
	private static final String SAVE_PATH = "path";
	private static final String SAVE_FILTER = "filter";
	public static final String RESULT = "path";
	private EditText mFilterView;
	private SharedPreferences mPrefs;
	private String mFilter = "";
	Cmpr cmpr = new Cmpr();

	/**
	 * Cached from app() in onCreate before the first setPath, because setPathImp and getBitmap
	 * reach the router through it.
	 */
	private App app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = app();
		setContentView(R.layout.open_file_from_pkg);
		// Set first so that leaving without a choice reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// Starting path when neither saved state nor preferences supplies one. If listing it
		// throws, setPath falls back to the top level "".
		mPath = "*";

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

		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(SAVE_PATH);
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		} else if (mPrefs.contains(SAVE_PATH)) {
			// The remembered path is used without any prefix check; a value that cannot be listed
			// is caught by setPath.
			mPath = mPrefs.getString(SAVE_PATH, mPath);
		}

		try {
			setPath(mPath);
		} catch (Exception e) {
			Dbg.e(e);
			showErrorDialog("Nie można ustawić katalogu");
		}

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
				// Only the key-down of Enter launches the search; everything else is left
				// unhandled.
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
		Intent i = new Intent(this, SearchInPackages.class);
		i.putExtra("phrase", phrase);
		// Only the phrase is passed; the folder currently shown is not sent.
		startActivityForResult(i, RCODE_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Only a successful search reply is acted on, and its "path" extra becomes this
			// activity's result.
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

	protected void onFilterChanged(String text) {
		mFilter = text;
		// The filter text is lowercased and then normalized; setPathImp compares it against
		// normalized entry names.
		mFilter = PolishHelpers.normalize(mFilter.toLowerCase());
		Dbg.d("filter changed to " + mFilter);
		try {
			setPath(mPath);
		} catch (Exception e) {
			Dbg.e(e);
			Dbg.e("Nie można zmienić katalogu");
		}
	}

	protected void clearFilter() {
		// Clearing the text triggers the TextWatcher, which relists the folder with an empty
		// filter.
		mFilterView.getText().clear();
	}

	/**
	 * Listing in display order, refilled by setPathImp. The adapter and onItemClicked index it by
	 * list position.
	 */
	ArrayList<PkgFile> mFiles = new ArrayList<PkgFile>();

	protected void onItemClicked(int position) {
		PkgFile file = mFiles.get(position);
		// Each entry already carries its full router path, so it is not joined with mPath.
		String path = file.path;
		if (file.isDirectory()) {
			try {
				setPath(path);
			} catch (Exception e) {
				Dbg.e(e);
				Dbg.e("Nie można zmienić katalogu");
			}
		} else {

			// Saves the containing folder so the next launch reopens it.
			mPrefs.edit().putString(SAVE_PATH, mPath).commit();
			finishWithResult(path);

		}

	}

	private void finishWithResult(String path) {
		Intent i = new Intent();
		i.putExtra(RESULT, path);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Plain row record. isPkg is set only for the package entries at the top level, and path is
	 * the value passed to setPath or finishWithResult.
	 */
	static public class PkgFile {
		public String name;
		public boolean isPkg;
		public String path;
		public boolean isDir;

		public boolean isDirectory() {
			return isDir;
		}

		public boolean isPackage() {
			return isPkg;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}
	}

	/**
	 * Orders rows by their names after PolishHelpers.normalize, not by the raw names.
	 */
	class Cmpr implements Comparator<PkgFile> {

		@Override
		public int compare(PkgFile lhs, PkgFile rhs) {
			return PolishHelpers.normalize(lhs.getName()).compareTo(
					PolishHelpers.normalize(rhs.getName()));
		}

	}

	final View.OnClickListener mButtonClicker = new View.OnClickListener() {
		public void onClick(View v) {
			Dbg.i("clicked -> " + v.getTag());
			try {
				setPath((String) v.getTag());
			} catch (Exception e) {
				Dbg.e(e);
				Dbg.e("Nie można zmienić katalogu");
			}
		}
	};

	/**
	 * Builds the breadcrumbs: a fixed "Pakiety" button tagged "" for the package level, then one
	 * button per segment. "pkg:/a/b" splits into "pkg" and "a/b", which gives the segments
	 * "pkg:/", "a" and "b" with tags "pkg:/", "pkg:/a" and "pkg:/a/b".
	 */
	private void updateButtons() {

		LinearLayout holder = (LinearLayout) findViewById(R.id.OFButtonsHolder);
		holder.removeAllViews();

		Dbg.d("path is " + mPath);

		String s[];
		String splitted[] = mPath.split(":/");
		if (splitted.length > 1) {

			String tmp[] = splitted[1].split(File.separator);
			s = new String[tmp.length + 1];
			s[0] = splitted[0] + ":/";
			int k = 1;
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].length() > 0) {
					s[k++] = tmp[i];
				}
			}

			for (String p : s)
				Dbg.i("path element: " + p);

		} else {
			// The whole path becomes the single segment here, so "pkg:/" (whose split yields just
			// "pkg") gets one button and "" gets none.
			s = new String[] { mPath };
		}

		addButton(holder, "Pakiety", "");
		StringBuffer sb = new StringBuffer(128);

		int k = 0;
		for (String p : s) {
			if (p.length() == 0)
				continue;
			// k counts only non-empty segments, so skipped segments do not shift where the
			// separators go.
			k++;
			// the package prefix already ends with ":/", so the first folder needs no separator
			if (k > 2)
				sb.append('/');

			sb.append(p);
			addButton(holder, p, sb.toString());
		}
	}

	private void addButton(LinearLayout holder, String name, String path) {

		View v = mInflater.inflate(R.layout.open_file_button, null);
		Button btn = (Button) v.findViewById(R.id.OFButtonText);
		Dbg.i("setting btn " + name + " " + path);
		// Package prefixes are shown without their ":/", so "pkg:/" reads "pkg"; replaceAll
		// removes every ":/" in the name.
		btn.setText(name.endsWith(":/") ? name.replaceAll(":/", "") : name);

		btn.setTag(path);
		btn.setOnClickListener(mButtonClicker);
		holder.addView(v);

	}

	/**
	 * Any exception from listing is logged and the top level is listed instead.
	 * notifyDataSetChanged runs either way, so the adapter sees whatever mFiles now holds.
	 */
	protected void setPath(String path) {

		try {
			setPathImp(path);
		} catch (Exception e) {
			Dbg.e(e);
			try {
				setPathImp("");
			} catch (Exception ee) {
				Dbg.e(ee);
			}
		}

		mAdapter.notifyDataSetChanged();

	}

	protected void setPathImp(String path) throws InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, IOException {

		// mPath and the breadcrumbs are updated before listing, so if listing throws they show the
		// new path until the fallback replaces them.
		mPath = path;

		updateButtons();

		if (mPath.length() == 0) {

			Dbg.i("setting packages level");

			// The name filter is not applied at this level, so every package is listed.
			String list[] = app.getRouter().getExtPackages();
			mFiles.clear();
			for (String pkg : list) {

				PkgFile dir = new PkgFile();
				dir.isDir = true;
				dir.isPkg = true;
				dir.name = pkg;
				dir.path = DataRouter.getPackagePrefix(pkg);
				mFiles.add(dir);

			}

		} else {

			mFiles.clear();
			ArrayList<DataRouter.PackageEntry> list = app.getRouter().list(path);
			for (DataRouter.PackageEntry entry : list) {

				String name = entry.name;
				// Keeps only folders and entries ending in ".png" (case-sensitive), and among
				// those only the ones whose normalized name starts with the filter, or all of them
				// when the filter is empty.
				if (entry.isDir || name.endsWith(".png")) {

					if (mFilter.length() == 0
							|| PolishHelpers.normalize(name).startsWith(mFilter)) {

						PkgFile file = new PkgFile();
						file.isDir = entry.isDir;
						file.isPkg = false;
						file.name = entry.name;
						file.path = entry.path;

						mFiles.add(file);
					}
				}
			}

		}
		// Sorting runs on both branches, including the package list.
		Collections.sort(mFiles, cmpr);
	}

	public class FilesAdapter extends LazyAdapter {
		public FilesAdapter(Context cntx) {
			super(cntx);
		}

		@Override
		public int getCount() {
			// The count follows mFiles, which setPathImp refills before setPath notifies.
			return mFiles.size();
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
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.open_file_item, null);
			}
			PkgFile file = mFiles.get(position);

			ImageView symbol = (ImageView) v.findViewById(R.id.OFIImage);
			if (file.isDirectory()) {
				symbol.setImageResource(R.drawable.folder);
			} else {
				// Rows that are not folders get a 96x96 thumbnail, loaded from the entry's router
				// path.
				displayImage(file.getPath(), symbol, 96, 96, true);
			}

			TextView text = (TextView) v.findViewById(R.id.OFIText);
			text.setText(file.getName());

			return v;
		}

		@Override
		public Bitmap makeImage(String path, int width, int height) {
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

			// A ":/" in the path marks an entry inside a package: it is read through two streams
			// opened on the same entry. Any other path is decoded as a file path.
			boolean pkgImageSource = imfile.contains(":/");

			if (pkgImageSource) {

				// jest to obrazek spakowany
				bmp = BitmapHelpers.decodeBitmap(app.getRouter()
						.getFileStream(imfile), app.getRouter()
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
			// Identifier this adapter reports to LazyAdapter, distinct from the file-system
			// picker's "fof".
			return "fopkg";
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both values are restored in onCreate, ahead of the preferences value.
		savedInstanceState.putString(SAVE_PATH, mPath);
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}

}
