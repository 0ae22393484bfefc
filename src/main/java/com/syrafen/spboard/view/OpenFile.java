/*
 * Lets the user browse the device file system and pick an image file, returning its path to the
 * caller. Startup, list taps, breadcrumb taps and filter edits all go through setPath. setPath
 * rebuilds the breadcrumbs, lists the directory through a FileFilter, sorts the result by name
 * into mFiles and notifies FilesAdapter. The name filter is compared after the listed Polish
 * letters are folded to ASCII and the text is lowercased. FilesAdapter shows a folder icon for
 * directories and asks its LazyAdapter base for thumbnails of images, decoding either plain files
 * or package paths.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.spboard.Dbg;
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
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class OpenFile extends TmfActivity {
	private EditText mFilterView;

	private static final String SAVE_PATH = "path";
	private static final String SAVE_FILTER = "filter";
	private SharedPreferences mPrefs;
	/**
	 * Folded, lowercased prefix; the empty string accepts every name.
	 */
	private String mFilter = "";

	public static final String RESULT = "path";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.open_file);

		// Cancelled is the default result, so leaving without a pick reports no selection.
		setResult(Activity.RESULT_CANCELED);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new FilesAdapter(getApplicationContext());

		ListView lv = (ListView) findViewById(R.id.OFList);
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position);
			}
		});

		mPrefs = getPreferences(MODE_PRIVATE);

		// Saved instance state takes priority; otherwise the directory stored at the last pick is
		// reused, if there is one.
		if (savedInstanceState != null) {
			mPath = savedInstanceState.getString(SAVE_PATH);
			mFilter = savedInstanceState.getString(SAVE_FILTER);
		} else {
			if (mPrefs.contains(SAVE_PATH)) {
				mPath = mPrefs.getString(SAVE_PATH, mPath);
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
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	protected void onFilterChanged(String text) {
		// The filter is lowercased, then folded, so typing "zolw" or "żółw" selects the same
		// names.
		mFilter = normalize(text.toLowerCase());
		Dbg.d("filter changed to " + mFilter);
		setPath(mPath);
	}
	
	protected void clearFilter() {
		mFilterView.getText().clear();
	}

	protected void onItemClicked(int position) {
		File file = mFiles[position];
		// The child path is built from mPath and the file name, so it keeps the form of path the
		// user navigated by.
		String path = mPath + File.separator + file.getName();
		if (file.isDirectory()) {
			setPath(path);
		} else {
			// The directory, not the file, is saved for the next launch.
			mPrefs.edit().putString(SAVE_PATH, mPath).commit();

			Intent i = new Intent();
			i.putExtra(RESULT, path);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Splitting "/sdcard/DCIM" gives "", "sdcard" and "DCIM". The empty part is skipped, which
	 * yields the buttons "sdcard" for "/sdcard" and "DCIM" for "/sdcard/DCIM". The root itself
	 * gets no button.
	 */
	private void updateButtons() {
		LinearLayout holder = (LinearLayout) findViewById(R.id.OFButtonsHolder);
		holder.removeAllViews();

		String[] path = mPath.split(File.separator);
		StringBuffer sb = new StringBuffer(128);
		for (String p : path) {
			if (p.length() == 0)
				continue;
			sb.append(File.separator);
			sb.append(p);
			addButton(holder, p, sb.toString());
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

	final View.OnClickListener mButtonClicker = new View.OnClickListener() {
		public void onClick(View v) {
			Dbg.i("clicked -> " + v.getTag());
			setPath((String) v.getTag());
		}
	};
	
	/**
	 * Maps lowercase Polish letters to plain ASCII letters for filter matching.
	 */
	final HashMap<Character, Character> charReplacementMap = new HashMap<Character, Character>() {
		private static final long serialVersionUID = -7540474070129266994L;

		{
			put('ś', 's');
			put('ó', 'o');
			put('ż', 'z');
			put('ź', 'z');
			put('ł', 'l');
			put('ć', 'c');
			put('ą', 'a');
			put('ę', 'e');
		}
	};

	/**
	 * Characters are replaced before lowercasing, so only those already lowercase are folded. For
	 * "Łódź" only ó and ź are replaced, and the result is "łodz".
	 */
	private final String normalize(final String text) {
		final StringBuilder builder = new StringBuilder();
		for (final char currentChar : text.toCharArray()) {
			final Character replacementChar = charReplacementMap
					.get(currentChar);
			if (replacementChar != null) {
				builder.append(replacementChar);
			} else {
				builder.append(currentChar);
			}
		}
		return builder.toString().toLowerCase();
	}

	protected void setPath(String newPath) {
		mPath = newPath;
		updateButtons();
		// listFiles returns null when this path is not a directory or cannot be read.
		String path = mPath + "/";
		Dbg.d("Path=" + path);
		File f = new File(path);
		// A name that passes the prefix test, or any name when the filter is empty, is kept if it
		// is a directory or a readable file ending in lowercase ".png", ".jpg" or ".jpeg". Any
		// other entry, such as "photo.JPG", is dropped.
		FileFilter fnf = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (mFilter.length() == 0
						|| normalize(name).startsWith(mFilter)) {
					if (pathname.isDirectory())
						return true;

					if (pathname.canRead()) {
						if (name.endsWith(".png"))
							return true;
						else if (name.endsWith(".jpg"))
							return true;
						else if (name.endsWith(".jpeg"))
							return true;
					}
				}
				return false;
			}
		};
		
		mFiles = f.listFiles(fnf);
		// A path that cannot be listed becomes an empty array rather than null, so getCount and
		// getView stay valid.
		if (mFiles == null) {
			Dbg.w("file selection os invalid");
			mFiles = new File[0];
		} else {
			// Sorting uses only String.compareTo on names, so it is case-sensitive and folders are
			// mixed in with files.
			List<File> list = Arrays.asList(mFiles);			
			Collections.sort(list, cmpr);
			mFiles = list.toArray(new File[0]);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shared with FilesAdapter; an index here is the adapter position passed to onItemClicked.
	 */
	File[] mFiles = new File[0];

	String mPath = "/sdcard";
	FilesAdapter mAdapter;
	LayoutInflater mInflater;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(SAVE_PATH, mPath);
		savedInstanceState.putString(SAVE_FILTER, mFilter);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public class FilesAdapter extends LazyAdapter {
		
		public FilesAdapter(Context cntx) {
			super(cntx);
		}

		public int getCount() {
			return mFiles.length;
		}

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

			File file = mFiles[position];

			ImageView symbol = (ImageView) v.findViewById(R.id.OFIImage);
			if (file.isDirectory()) {
				symbol.setImageResource(R.drawable.folder);
			} else {
				// Images are requested as 96x96 thumbnails through the LazyAdapter base;
				// directories get a fixed icon.
				displayImage(file.getPath(), symbol, 96, 96, true);
			}

			TextView text = (TextView) v.findViewById(R.id.OFIText);
			text.setText(file.getName());

			return v;
		}
		@Override
		public Bitmap makeImage(String path, int w, int h) {
			Bitmap bitmap = null;
			try {
				bitmap = getBitmap(path, w, h);
			}catch(Exception e) {
				Dbg.e(e);
			}
			return bitmap;
		}
		private Bitmap getBitmap(String imfile, int desired_w, int desired_h) 
				throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, 
				NoSuchAlgorithmException, InvalidKeySpecException, 
				NoSuchPaddingException, IOException {			
			Bitmap bmp = null;
			// A path containing ":/" is a package path, read through the app's DataRouter by
			// opening two separate streams on the same file. Any other path is decoded straight
			// from the file system.
			if(imfile.contains(":/")) {			
				bmp = BitmapHelpers.decodeBitmap(app().getRouter().getFileStream(imfile), 
						app().getRouter().getFileStream(imfile), desired_w, desired_h);			
			} else {
				bmp = BitmapHelpers.decodeBitmap(imfile, desired_w, desired_h);			
			}
			return bmp;
		}
		
		@Override
		public String getId() {
			return "fof";
		}
	}
	
	/**
	 * Orders files by name; one shared instance is used by setPath.
	 */
	class Cmpr implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	}
	Cmpr cmpr = new Cmpr();
}
