/*
 * Lets the user browse the contents of data packages and pick a file, returning the file's package
 * path to the caller. Startup, list taps, breadcrumb taps and filter edits all go through setPath.
 * setPath rebuilds the breadcrumb buttons from mPath, refills mFiles from the app's DataRouter and
 * notifies FilesAdapter, which draws mFiles directly. An empty path is the top level, which lists
 * every external package; any other path is listed with the name filter applied. Picking a file
 * saves the current directory in private preferences so the next launch reopens it, then finishes
 * with the path under RESULT.
 */
package com.syrafen.spboard.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.spboard.App;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class OpenBoardFromPkg extends TmfActivity {
	private EditText mFilterView;

	private App app;

	/**
	 * Key used both in the instance-state bundle and in the preferences for the current directory.
	 */
	private static final String SAVE_PATH = "path";
	private static final String SAVE_FILTER = "filter";
	private SharedPreferences mPrefs;
	/**
	 * Lowercased prefix that listed names must start with; the empty string matches every name.
	 */
	private String mFilter = "";

	public static final String RESULT = "path";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = app();
		setContentView(R.layout.open_file_from_pkg);
		// Cancelled is the default result, so leaving with back or after an error reports no
		// selection.
		setResult(Activity.RESULT_CANCELED);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new FilesAdapter();

		ListView lv = (ListView) findViewById(R.id.OFList);
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position);
			}
		});

		mPrefs = getPreferences(MODE_PRIVATE);

		// A recreated activity keeps its own path and filter. A fresh start reuses only the
		// directory saved when a file was last picked, or else the default mPath.
		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(SAVE_PATH);
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		} else {
			if (mPrefs.contains(SAVE_PATH)) {
				mPath = mPrefs.getString(SAVE_PATH, mPath);
			}
		}

		try {
			setPath(mPath);
		} catch (Exception e) {
			Dbg.e(e);
			showErrorDialog("Nie mo\u017cna ustawi\u0107 katalogu");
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
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	protected void onFilterChanged(String text) {
		// Lowercased here because setPathImp lowercases each name before the prefix test, which
		// makes matching case-insensitive. Every keystroke re-lists the current directory.
		mFilter = text.toLowerCase();
		Dbg.d("filter changed to " + mFilter);
		try {
			setPath(mPath);
		} catch (Exception e) {
			Dbg.e(e);
			Dbg.e("Nie mo\u017cna zmieni\u0107 katalogu");
		}
	}

	protected void clearFilter() {
		// Clearing the text fires the text watcher, which resets the filter and re-lists the
		// directory.
		mFilterView.getText().clear();
	}

	protected void onItemClicked(int position) {
		PkgFile file = mFiles.get(position);
		String path = file.path;
		if (file.isDirectory()) {
			try {
				setPath(path);
			} catch (Exception e) {
				Dbg.e(e);
				Dbg.e("Nie mo\u017cna zmieni\u0107 katalogu");
			}
		} else {
			// The directory is saved, not the chosen file, so the next launch opens the folder the
			// file came from.
			mPrefs.edit().putString(SAVE_PATH, mPath).commit();

			Intent i = new Intent();
			i.putExtra(RESULT, path);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb row from mPath. It adds a root button with an empty path, which
	 * leads to the package list, then one button per path element tagged with the cumulative path.
	 * For "pkg:/a/b" the elements are "pkg:/", "a" and "b", and the tags become "pkg:/", "pkg:/a"
	 * and "pkg:/a/b". A path without ":/" becomes a single element.
	 */
	private void updateButtons() {
		LinearLayout holder = (LinearLayout) findViewById(R.id.OFButtonsHolder);
		holder.removeAllViews();
		Dbg.d("path is " + mPath);

		// package paths look like "<package>:/dir/file"
		String[] elements;
		String[] full = mPath.split(":/");
		if (full.length > 1) {
			String[] path = full[1].split(File.separator);
			elements = new String[path.length + 1];

			int index = 0;
			elements[index++] = full[0] + ":/";
			for (int i = 0; i < path.length; i++) {
				if (path[i].length() > 0) {
					elements[index++] = path[i];
				}
			}

			for (String el : elements) {
				Dbg.i("path element: " + el);
			}

		} else {
			elements = new String[] { mPath };
		}

		addButton(holder, "Pakiety", "");

		StringBuffer sb = new StringBuffer(128);
		int index = 0;
		for (String p : elements) {
			if (p.length() == 0) {
				continue;
			}
			// index counts the elements appended so far, so a slash is inserted only from the
			// third element on. The first element already ends in ":/", and the second attaches
			// directly to it.
			if (index++ > 1) {
				sb.append('/');
			}
			sb.append(p);
			addButton(holder, p, sb.toString());
		}
	}

	/**
	 * Each button carries its target path as its tag, so the one shared mButtonClicker can
	 * navigate from any button.
	 */
	private void addButton(LinearLayout holder, String name, String path) {
		View v = mInflater.inflate(R.layout.open_file_button, null);
		Button btn = (Button) v.findViewById(R.id.OFButtonText);
		Dbg.i("setting btn " + name + " " + path);
		btn.setText(name);
		btn.setTag(path);
		btn.setOnClickListener(mButtonClicker);
		holder.addView(v);
	}

	final View.OnClickListener mButtonClicker = new View.OnClickListener() {
		public void onClick(View v) {
			Dbg.i("clicked -> " + v.getTag());
			try {
				setPath((String) v.getTag());
			} catch (Exception e) {
				Dbg.e(e);
				Dbg.e("Nie mo\u017cna zmieni\u0107 katalogu");
			}
		}
	};

	/**
	 * Any failure while listing falls back to the package level; if that also fails, the error is
	 * only logged. The adapter is notified in both cases.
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
	
	protected void setPathImp(String path) 
			throws InvalidKeyException, IllegalBlockSizeException, 
			  BadPaddingException, NoSuchAlgorithmException, 
			  InvalidKeySpecException, NoSuchPaddingException, IOException {
		// mPath and the breadcrumbs change before listing, so a failed listing leaves them on the
		// requested path until setPath falls back to the empty path.
		mPath = path;
		updateButtons();
		if (path.length() == 0) {
			Dbg.i("setting packages level");
			// The package level shows every external package as a directory row and does not apply
			// the filter.
			String[] packages = app.getRouter().getExtPackages();
			mFiles.clear();
			for (String pkg : packages) {
				PkgFile dir = new PkgFile();
				dir.isDir = true;
				dir.isPkg = true;
				dir.name = pkg;
				dir.path = DataRouter.getPackagePrefix(pkg);
				mFiles.add(dir);
			}
		} else {
			mFiles.clear();
			ArrayList<DataRouter.PackageEntry> files = app.getRouter().list(path);
			for (DataRouter.PackageEntry entry : files) {
				String name = entry.name;
				// Directories are always listed. Files ending in ".png" are hidden from this
				// picker. Both must start with the filter, which onFilterChanged lowercases.
				if ((entry.isDir || !name.endsWith(".png")) && name.toLowerCase().startsWith(mFilter)) {
					PkgFile file = new PkgFile();
					file.isDir = entry.isDir;
					file.isPkg = false;
					file.name = entry.name;
					Dbg.d("setting path as " + entry.path);
					file.path = entry.path;
					mFiles.add(file);
				}
			}
		}
	}
	/**
	 * Shared by the listing code and FilesAdapter; a position in this list is the adapter position
	 * that onItemClicked receives.
	 */
	ArrayList<PkgFile> mFiles = new ArrayList<PkgFile>();

	/**
	 * Start path used when neither saved state nor preferences supply one.
	 */
	String mPath = "*";
	private FilesAdapter mAdapter;
	private LayoutInflater mInflater;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(SAVE_PATH, mPath);
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * One list row, either a package at the top level or an entry inside a package. path is the
	 * value passed to setPath for directories and returned to the caller for files.
	 */
	public static class PkgFile {
		public boolean isPkg;
		public boolean isDir;
		public String name;
		public String path;

		public boolean isDirectory() {
			return isDir;
		}
		
		public boolean isPackage() {
			return isPkg;
		}

		public String getName() {
			return name;
		}
	}

	public class FilesAdapter extends BaseAdapter {

		public int getCount() {
			return mFiles.size();
		}

		/**
		 * Rows are read straight from mFiles by position, so this returns null rather than an
		 * item.
		 */
		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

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
				symbol.setImageResource(R.drawable.unkn_file);
			}

			TextView text = (TextView) v.findViewById(R.id.OFIText);
			text.setText(file.getName());

			return v;
		}
	}
}
