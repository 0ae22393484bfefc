/*
 * Models a board as an ordered list of BoardItem entries plus a name, read from and written to
 * JSON text where "n" holds the name and "e" the items. The load overloads read from a DataRouter,
 * from user storage, from a given folder or from a raw stream. Each clears the list before
 * parsing. All but load(folder, fname) then prefix relative item references with the package
 * prefix. Editing methods change the list in place, and saveAs writes serialize's output under
 * packagePath or the user storage folder.
 */
package com.syrafen.spboard.models;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.FilesStorage;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.fs.DataRouter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Board {
	private static final String BOARDS_FOLDER = Constants.USER_STORAGE_FOLDER;
	/**
	 * Extension appended to every board file name on load and save.
	 */
	private static final String BOARDS_EXT =".spb";
	private static final String TAG_NAME = "n";
	private static final String TAG_ITEMS = "e";
	
	private ArrayList<BoardItem> mItems = new ArrayList<BoardItem>();
	private String mName = "";
	private String mFileName = null;
	/**
	 * Set by the DataRouter and stream loads or by setPackageName; null means the board is not
	 * from a package, and that null is passed unchanged when references are resolved.
	 */
	private String packageName;
	private boolean mDirty = false;
	private boolean readOnly = false;

	/**
	 * When set, saveAs writes here instead of the user storage folder; load(folder, fname) and
	 * setPath set it.
	 */
	private String packagePath;

	/**
	 * Another board kept alongside this one; it is only stored and returned here.
	 */
	private Board overlay;

	public ArrayList<BoardItem> items() {
		return mItems;
	}
	public BoardItem get(int position) {
		return mItems.get(position);
	}
	public int size() {
		return mItems.size();
	}
	public int visibleSize() {
		int ret = 0;
		for(BoardItem i : mItems) {
			if(i.isVisible()) ret++;
		}
		return ret;
	}
	public int noOverridenSize() {
		int ret = 0;
		for(BoardItem i : mItems) {
			if(!i.isOverriden()) ret++;
		}
		return ret;
	}

	/**
	 * Judges emptiness by the package name, not the item count, so a board with items but no
	 * package name still counts as empty.
	 */
	public boolean isEmpty() {
		return packageName == null || packageName.length() == 0;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public void dirty() {  mDirty = true; }
	public boolean isDirty() { return mDirty; }
	
	public boolean isFromPackage() {
		return packageName != null;
	}
	
	/**
	 * The package name is looked up before parsing, so the reference prefixing inside the loop
	 * already uses it.
	 */
	public void load(DataRouter dataRouter, String bundle) throws Exception {
		mFileName = bundle+BOARDS_EXT;
		Dbg.d("PKG loading board: " + mFileName);
		InputStream input = dataRouter.getFileStream(mFileName);
		packageName = dataRouter.getPackageName(mFileName);
		String jbody = Helpers.convertStreamToString(input);
		Dbg.i("READ: " + jbody);
		JSONObject obj = (JSONObject)JSONValue.parse(jbody);
		mName = (String)obj.get(TAG_NAME);
		JSONArray items = (JSONArray)obj.get(TAG_ITEMS);
		// Clearing first makes a reload replace rather than append; a missing "e" array leaves the
		// board with no items.
		mItems.clear();
		if(items != null)
			for(int i=0; i< items.size(); i++) {
				BoardItem bi = new BoardItem();
				bi.fromJSON((JSONObject)items.get(i));
				// relative references are resolved against the package
				if(bi.hasReference() && !bi.getmReference().contains(":/")) 
					bi.setmReference(DataRouter.getPackagePrefix(packageName) + bi.getmReference());
				mItems.add(bi);
			}
	}
	/**
	 * A name like "x:home" keeps only the second colon-separated segment, so this opens
	 * BOARDS_FOLDER/home.spb. This overload does not set packageName, so prefixing uses whatever
	 * value it already holds.
	 */
	public void load(String fname) throws Exception {
		mFileName = fname;
		FilesStorage fs = FilesStorage.getInstance();
		if(mFileName.contains(":")) mFileName = mFileName.split(":")[1];
		InputStream input = fs.getFileInput(BOARDS_FOLDER+"/"+mFileName+BOARDS_EXT);
		String jbody = Helpers.convertStreamToString(input);
		Dbg.i("READ: " + jbody);
		JSONObject obj = (JSONObject)JSONValue.parse(jbody);
		mName = (String)obj.get(TAG_NAME);
		JSONArray items = (JSONArray)obj.get(TAG_ITEMS);
		mItems.clear();
		if(items != null)
			for(int i=0; i< items.size(); i++) {
				BoardItem bi = new BoardItem();
				bi.fromJSON((JSONObject)items.get(i));
				if(bi.hasReference() && !bi.getmReference().contains(":/")) 
					bi.setmReference(DataRouter.getPackagePrefix(packageName) + bi.getmReference());
				mItems.add(bi);
			}
	}
	
	/**
	 * Replaces the name and items from JSON text; packageName must be set beforehand, as the
	 * stream load does, for relative references to get the right prefix.
	 */
	public void fromString(String jbody) {
		Dbg.i("from string pkg: " + packageName + ", file " + mFileName);
		Dbg.i("from string k: " + jbody);
		JSONObject obj = (JSONObject)JSONValue.parse(jbody);
		mName = (String)obj.get(TAG_NAME);
		JSONArray items = (JSONArray)obj.get(TAG_ITEMS);
		mItems.clear();
		if(items != null)
			for(int i=0; i< items.size(); i++) {
				BoardItem bi = new BoardItem();
				bi.fromJSON((JSONObject)items.get(i));
				if(bi.hasReference() && !bi.getmReference().contains(":/")) 
					bi.setmReference(DataRouter.getPackagePrefix(packageName) + bi.getmReference());
				mItems.add(bi);
			}
	}
	public void load(String pakName, String fname, InputStream input) throws Exception {
		mFileName = fname;
		packageName = pakName;
		String inp = Helpers.convertStreamToString(input);
		fromString(inp);
	}
	
	/**
	 * mFileName becomes the stripped name before writing, so later save calls reuse it; for
	 * example, saveAs("p:kitchen") with no packagePath truncates and writes
	 * BOARDS_FOLDER/kitchen.spb.
	 */
	public void saveAs(String fname) throws IOException {
		Dbg.d("saveAs(\""+fname+"\")");
		mFileName = fname;
		FilesStorage fs = FilesStorage.getInstance();
		if(mFileName.contains(":")) mFileName = mFileName.split(":")[1];
		String path = (packagePath == null)?(BOARDS_FOLDER+"/"+mFileName+BOARDS_EXT):(packagePath+"/"+mFileName+BOARDS_EXT);
		FileOutputStream output = fs.getFileOutputTrunc(path);
		Dbg.i("saving board as " + path);

		String jbody = serialize();
		Dbg.i("SAVING: "+jbody);

        try {
			output.write(jbody.getBytes("UTF-8"));
		} catch (IOException e) { throw(e); }
		finally {
			// The stream is closed whether or not the write fails, and the IOException still
			// reaches the caller.
			Helpers.closeStream(output);
		}
	}

	/**
	 * Items are written in list order through their own toJSON, so the saved order is the display
	 * order.
	 */
	public String serialize() {
		JSONObject obj = new JSONObject();
		obj.put(TAG_NAME, mName);
		JSONArray items = new JSONArray();
		obj.put(TAG_ITEMS, items);
		for(BoardItem i : mItems)
			items.add(i.toJSON());
		return obj.toJSONString();
	}

	/**
	 * Needs a prior load, saveAs or setFileName; otherwise it fails with NullPointerException.
	 */
	public void save() throws IOException {
		if(mFileName == null) throw new NullPointerException("board name is null");
		saveAs(mFileName);
	}

	public String getFileName() {
		return mFileName;
	}
	
	/**
	 * A negative pos appends; otherwise the item is inserted at pos and later items shift, so pos
	 * must lie within 0..size.
	 */
	public BoardItem add(int pos, String image, String name, int fr, int bg, String fname, boolean say, int size) throws IOException {
		BoardItem item = new BoardItem();
		item.setmSymbolPath(image)
		    .setmName(name)
		    .setmBorderColor(fr)
		    .setmSolidColor(bg)
		    .setSay(say)
			.setSize(size);
		item.setmReference(fname);
		if(pos < 0) mItems.add(item); else mItems.add(pos, item);
		return item;
	}
	/**
	 * Replaces in place by removing then inserting; pos must lie within 0..size-1 or remove
	 * throws.
	 */
	public BoardItem put(int pos, String image, String name, int fr, int bg, String fname, boolean say, int size) throws IOException {
		BoardItem item = new BoardItem();
		item.setmSymbolPath(image)
		    .setmName(name)
		    .setmBorderColor(fr)
		    .setmSolidColor(bg)
		    .setSay(say)
			.setSize(size);
		item.setmReference(fname);
		mItems.remove(pos);mItems.add(pos, item);
		return item;
	}
	/**
	 * Out-of-range positions are ignored rather than failing.
	 */
	public void delete(int pos) throws IOException {
		Dbg.i("del item " + pos);
		if(pos >= 0 && pos < mItems.size()) {
			mItems.remove(pos);
		}
	}
	/**
	 * Inserts the same item at its target before removing the original, so the offsets differ by
	 * direction. From [A,B,C,D], move(0,2) adds A at 3, giving [A,B,C,A,D], then removes index 0,
	 * leaving [B,C,A,D]; move(3,1) adds D at 1, giving [A,D,B,C,D], then removes index 4, leaving
	 * [A,D,B,C].
	 */
	public void move(int from, int to) throws IOException {
		if(from == to) return;
		if(from < to) {
			mItems.add(to+1, mItems.get(from));
			mItems.remove(from);
		} else {
			mItems.add(to, mItems.get(from));
			mItems.remove(from+1);
		}
	}

	public void setOverlay(Board board) {
		overlay = board;
	}
	
	public Board getOverlay() {
		return overlay;
	}

	/**
	 * Remembers the folder as packagePath so saveAs writes back there; unlike the other loads, it
	 * leaves item references unchanged.
	 */
	public void load(String folder, String fname) throws Exception {
		this.packagePath = folder;
		mFileName = fname;
		FilesStorage fs = FilesStorage.getInstance();
		if(mFileName.contains(":")) mFileName = mFileName.split(":")[1];
		InputStream input = fs.getFileInput(folder+"/"+mFileName+BOARDS_EXT);
		String jbody = Helpers.convertStreamToString(input);
		Dbg.i("READ: " + jbody);
		JSONObject obj = (JSONObject)JSONValue.parse(jbody);
		mName = (String)obj.get(TAG_NAME);
		JSONArray items = (JSONArray)obj.get(TAG_ITEMS);
		mItems.clear();
		if(items != null)
			for(int i=0; i< items.size(); i++) {
				BoardItem bi = new BoardItem();
				bi.fromJSON((JSONObject)items.get(i));
				mItems.add(bi);
			}
	}
	
	public void setPath(String path) {
		packagePath = path;		
	}
	public void setPackageName(String pkgName) {
		packageName = pkgName;		
	}
	public String getPackageName() {
		return packageName;		
	}
	
	public void setFileName(String fileName) {
		mFileName = fileName;
	}
	
	/**
	 * Only items held now get the flag; items added or loaded later start with their own default.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		for(BoardItem i : mItems)
			i.setReadOnly(readOnly);
	}
}
