/*
 * Holds app-wide state for a board-based speech app. At start-up it scans /proc/mounts for a mount
 * point that holds a readable test package and builds a diagnostic text of mounts and partitions.
 * It copies a bundled package when external storage has none, restores a language data file when
 * needed, and creates the speaker. The nested Table merges a read-only board with an editable
 * overboard into one ordered list, and saves order, visibility and override flags as a JSON remap
 * file. Viewer and editor navigation paths and sentences are kept as lists used like stacks.
 * Connector stores and the data router are created on first access.
 */
package com.syrafen.spboard;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.syrafen.common.AppBase;
import com.syrafen.common.Helpers;
import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.inspect.G;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.Connectors;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.models.Board;
import com.syrafen.spboard.models.BoardItem;
import com.talrevio.jivonatts.JIvonaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class App extends AppBase {
	
	/**
	 * Expected byte sizes and asset names of two language files; checkFolderContent compares the
	 * installed file only against LANG_PL_SIZE2 and copies LANG_PL2.
	 */
	static final long LANG_PL_SIZE1 = 85308L;
	static final long LANG_PL_SIZE2 = 89612L;
	static final String LANG_PL1 = "lang_pl1.dat";
	static final String LANG_PL2 = "lang_pl2.dat";
	
	/**
	 * Counts the mount points whose test package was readable during the first scan in onCreate;
	 * moreThanOne reports whether that count exceeds one.
	 */
	int goodStorages;
	/**
	 * Set at the start of onCreate, so c() returns null before the application has been created.
	 */
	private static Context context;
	/**
	 * Combines a read-only board and an editable overboard into one list, ordered by remap rules;
	 * every mutating method follows the same order: change allItems, storeRemap, then organize.
	 */
	public static class Table {
		/**
		 * Empty array passed to toArray only so the result is typed as BoardItem[].
		 */
		private static final BoardItem[] BITYPE = new BoardItem[0];
		private String tag;
		private String remapPath;
		/**
		 * loadRemap must run before set, because set calls organize, which applies the rules; in
		 * the other order the first organize would see no rules.
		 */
		public Table(Board b, Board o, String remap) {
			loadRemap(remap);
			set(b, o);
		}
		
		/**
		 * board supplies items marked read-only; overboard supplies the editable ones, and only
		 * those can be deleted.
		 */
		private Board board = new Board();
		private Board overboard = new Board();
		
		private ArrayList<RemapRule> remaps = new ArrayList<Table.RemapRule>();
		private ArrayList<BoardItem> items = new ArrayList<BoardItem>();
		/**
		 * items holds visible, non-overridden entries; allItems holds every non-overridden entry,
		 * including hidden ones, in display order; overrides holds package items replaced by an
		 * overboard item.
		 */
		private ArrayList<BoardItem> overrides = new ArrayList<BoardItem>();
		private ArrayList<BoardItem> allItems = new ArrayList<BoardItem>();
		
		/**
		 * One stored rule per item; index points into board or overboard depending on isOverboard.
		 */
		private static class RemapRule {
			public int index;
			public boolean isOverboard;
			public boolean isHidden = false;
			public boolean isOverriden = false;
		}
		
		private void loadRemap(String remap) {
			if (remap == null)
				return;
			// The file name comes from remap.hashCode(), so the same remap string always maps to
			// the same file.
			remapPath = Constants.REMAPS_FOLDER + "/rmp" + remap.hashCode();
			Dbg.d("Remap file path = " + remapPath);
			File file = new File(remapPath);
			Dbg.d("exists?: " + file.exists());
			String text = null;
			// With no file, text stays null and remaps keeps its contents; organize then places
			// items in natural order (board items first, then overboard items).
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);		
					text = Helpers.convertStreamToString(fis);
				} catch (FileNotFoundException e) {
					Dbg.e(e); 
				} catch (Exception e) {
					Dbg.e(e);
				} finally {
					Helpers.closeStream(fis);
				}
			}
			if (text != null) {
				Dbg.d("remap unit read: \n\n" + text);
				try {
					// Expected format is
					// {"s":[{"i":index,"h":hidden,"o":overboard,"r":overridden},...]}; if parsing
					// fails partway, the rules added before the failure are kept.
					remaps.clear();				
					JSONObject json = new JSONObject(text);
					JSONArray ja = json.getJSONArray("s");
					int len = ja.length();
					for (int i = 0; i < len; i++) {
						JSONObject jo = ja.getJSONObject(i);
						RemapRule r = new RemapRule();
						r.index = jo.getInt("i");
						r.isHidden = jo.getBoolean("h");
						r.isOverboard = jo.getBoolean("o");
						r.isOverriden = jo.getBoolean("r");
						remaps.add(r);
					}
				} catch (JSONException e) {
					Dbg.e(e);
				}
				
			}
			
		}
		
		/**
		 * Rebuilds the rule list from the current allItems order, then appends the overrides, and
		 * writes it as JSON. It must run after allItems changes and before organize, because
		 * organize rebuilds allItems from these rules.
		 */
		private void storeRemap() {
			if (remapPath == null)
				return;
			Dbg.d("store map");
			remaps.clear();
			
			int len = allItems.size();
			for (int i = 0; i < len; i++) {
				BoardItem it = allItems.get(i);
				RemapRule r = new RemapRule();
				// The read-only flag set by organize tells which board an item came from.
				r.isOverboard = !it.isReadOnly();
				r.isHidden = !it.isVisible();
				r.isOverriden = it.isOverriden(); 
				if (r.isOverboard) {
					// An item no longer found in its board gets index -1. organize then fails on
					// that rule, logs the error and skips it, so the item drops out of the lists.
					r.index = overboard.items().indexOf(it);
					Dbg.d("index in overboard is " + r.index);
				} else {
					r.index = board.items().indexOf(it);
					Dbg.d("index in board is " + r.index);
				}
				remaps.add(r);
			}
			
			// Overridden items are appended after the display order, so they keep their flag and
			// are not shown again.
			for (int i = 0; i < overrides.size(); i++) {
				BoardItem ov = overrides.get(i);
				RemapRule r = new RemapRule();
				r.isOverboard = !ov.isReadOnly();
				r.isHidden = !ov.isVisible();
				r.isOverriden = ov.isOverriden(); 
				if (r.isOverboard) {
					r.index = overboard.items().indexOf(ov);
					Dbg.d("over index in overboard is " + r.index);
				} else {
					r.index = board.items().indexOf(ov);
					Dbg.d("over index in board is " + r.index);
				}
				
				remaps.add(r);
			}
			
			JSONStringer js = new JSONStringer();
			String outs = null;
			try {
				js.object();
				js.key("s");			
				js.array();
				for (RemapRule r :  remaps) {
					js.object();
					js.key("h").value(r.isHidden);
					js.key("o").value(r.isOverboard);
					js.key("i").value(r.index);
					js.key("r").value(r.isOverriden);
					js.endObject();
				}
				js.endArray();
				js.endObject();
				outs = js.toString();
			} catch (JSONException e) {
				Dbg.e(e);
			}
			Dbg.d("store map, outs = " + outs);
			
			// If writing fails, the in-memory rules are still updated, so this session keeps the
			// new order even though it is not saved.
			if (outs != null) { 
				FileWriter fos = null;
				try {
					fos = new FileWriter(remapPath);
					fos.write(outs);
				} catch (FileNotFoundException e) {
					Dbg.e(e); 
				} catch (IOException e) {
					Dbg.e(e);
				} finally {
					Helpers.closeStream(fos);
				}
			} else {
				Dbg.d("outs == null, tokenizer failed");
			}
			Dbg.d("store done, remap has " + remaps.size());
		}
		
		/**
		 * The new item always goes to overboard; a negative pos appends it to the end of allItems,
		 * otherwise it is inserted at pos.
		 */
		public void add(int pos, String image, String name, int fr, int bg, String fname, boolean say, int tsize)
			throws IOException {
			BoardItem item = overboard.add(-1, image, name, fr, bg, fname, say, tsize);
			if (pos < 0)
				allItems.add(item);
			else
				allItems.add(pos, item);
			storeRemap();
			organize();
		}
		
		/**
		 * Indices refer to allItems, hidden entries included. Example with [A,B,C,D]: move(1,3)
		 * removes B, giving [A,C,D], then inserts it at 3, giving [A,C,D,B]. move(3,1) first
		 * inserts D at 1, giving [A,D,B,C,D], then removes index 4, giving [A,D,B,C].
		 */
		public void move(int from, int to) {
			if (from == to)
				return;
			Dbg.d("moving item from "+from+" to "+to);
			BoardItem b = allItems.get(from);
			if (from < to) {
				Dbg.d("from < to");
				allItems.remove(from);
				allItems.add(to, b);
			} else {
				Dbg.d("from > to");
				allItems.add(to, b);
				allItems.remove(from+1);
			}
			storeRemap();
			organize();
		}
		
		public void delete(int pos) throws IOException {
			// pos indexes allItems; an item not found in overboard came from a package and is
			// rejected with InvalidParameterException before anything changes.
			int index = overboard.items().indexOf(allItems.get(pos));
			if (index < 0) {
				throw new InvalidParameterException("Nie można usuwać elementów pochodzących z pakietów.");
			}
			
			overboard.delete(index);
			storeRemap();
			organize();
		}
		
		public void showHide(int pos) throws IOException {
			// pos indexes allItems, so hidden entries can be toggled back to visible.
			allItems.get(pos).setVisible(!allItems.get(pos).isVisible());
			storeRemap();
			organize();
		}
		
		/**
		 * Replaces the entry at pos in allItems with an item built from the given values.
		 */
		public void put(int pos, String image, String name, int fr, int bg, String fname, boolean say, int tsize)
		throws IOException {
			Dbg.i("PUT: " + pos);
		BoardItem item;
		int overboard_pos = overboard.items().indexOf(allItems.get(pos));
		// For a package item, the original shifts to pos+1 after the insert, still flagged
		// overridden; storeRemap saves that flag and organize moves it into overrides. An
		// overboard item is replaced in place instead.
		if (overboard_pos == -1) {
			// items coming from a package are not replaced, only marked as overridden
			item = overboard.add(-1, image, name, fr, bg, fname, say, tsize);
			Dbg.d("Setting: " + pos + " as overriden");
			allItems.get(pos).setOverriden(true);
		} else {
			item = overboard.put(overboard_pos, image, name, fr, bg, fname, say, tsize);
			allItems.remove(pos);
		}
		allItems.add(pos, item);
		storeRemap();
		organize();
	}
		
		/**
		 * Rebuilds the three lists from the rules. Each rule claims its slot and nulls it, so a
		 * later rule pointing at the same slot hits null and is skipped by the inner catch. Items
		 * without a rule are then appended: board leftovers first, then overboard leftovers.
		 */
		public void organize() {
			Dbg.d("organize:");
			items.clear(); allItems.clear(); overrides.clear();
			try {
				BoardItem[] bitems = board.items().toArray(BITYPE);
				BoardItem[] oitems = overboard.items().toArray(BITYPE);
				
				for (RemapRule r : remaps) {					
					int i = r.index;
					Dbg.d("RULE: i=" + i + ", h="+r.isHidden+", o="+r.isOverboard);
					
					try {
						BoardItem bi;
						if (r.isOverboard) {
							bi = oitems[i];
							// Items are re-marked on every pass, so the read-only flag always
							// reflects their source board for storeRemap.
							bi.setReadOnly(false);
							oitems[i] = null;
						} else {
							bi = bitems[i];
							bi.setReadOnly(true);
							bitems[i] = null;
						}
						bi.setVisible(!r.isHidden);
						bi.setOverriden(r.isOverriden);
						// Overridden items go only to overrides and never reach items or allItems.
						if (!bi.isOverriden()) {
							allItems.add(bi);
							if (bi.isVisible())
								items.add(bi);
						} else {
							overrides.add(bi);
						}
					} catch (Exception e) {
						Dbg.e(e);
					}
				}	
				
				// Leftovers are items without a rule, such as content added to a board after the
				// remap was saved; they keep their own visibility flag.
				for (BoardItem bi: bitems) {
					if (bi != null) {
						Dbg.d("adding leftover from board");
						allItems.add(bi);
						if (bi.isVisible())
							items.add(bi);
					}
				}
				
				for (BoardItem bi: oitems) {
					if (bi != null) {
						Dbg.d("adding leftover from overboard");
						allItems.add(bi);
						if (bi.isVisible())
							items.add(bi);
					}
				}
			} catch (Exception e) {
				Dbg.e(e);
				Dbg.i("Restoring after remapper error");
				for (BoardItem bi: board.items()) {
					bi.setReadOnly(true);
					if (bi != null) {
						allItems.add(bi);
						if (bi.isVisible())
							items.add(bi);
					}
				}
				for (BoardItem bi: overboard.items()) {
					bi.setReadOnly(false);
					if (bi != null) {
						allItems.add(bi);
						if (bi.isVisible())
							items.add(bi);
					}
				}
			}
		}
		
		public Board board() {
			return board;
		}
		
		/**
		 * Replacing the boards reapplies the current rules, whose indices are then read against
		 * the new boards.
		 */
		public void set(Board board, Board overboard) {
			this.board = board;
			this.overboard = overboard;
			organize();
		}
		
		public Board overboard() {
			return overboard;
		}
		
		public int count() {
			return items.size();
		}
		
		public int countAll() {
			return allItems.size();
		}
		
		/**
		 * The flag selects which list n indexes. With [A, hidden B, C], getItem(1,false) returns C
		 * and getItem(1,true) returns B.
		 */
		public BoardItem getItem(int n, boolean allItems) {
			return allItems ? this.allItems.get(n) : items.get(n);
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		public String getTag() {
			return tag;
		}
	}
	/**
	 * Stays null when the NO_SYNTH marker exists, when media is missing or when creation failed;
	 * say then reports an incident instead of speaking.
	 */
	private ISpeaker speaker;
	public void say(String text) {
		if (speaker != null) {
			Dbg.d("app say");
			speaker.say(text);
		} else {
			ExceptionHandler.incident(new NullPointerException("no speaker avail"));
			Dbg.e("no speaker avail");
		}
	}	
	public boolean isSaying() {
		return speaker != null && speaker.isSaying();
	}
	public void cancel() {
		if (speaker != null) speaker.cancel();
	}
	
	@Override
	public void onTerminate() {
		if (speaker != null) {
			speaker.destroy();
			speaker = null;
		}
		super.onTerminate();
	}
	
	/**
	 * Paths and sentences are used as stacks whose top is the last element.
	 */
	private List<Table> mPath = new ArrayList<Table>(10);
	private List<Board> mEditorPath = new ArrayList<Board>(10);
	private List<BoardItem> mSentence = new ArrayList<BoardItem>(10);
	
	private List<BoardItem> mEditorSentence = new ArrayList<BoardItem>(10);
	
	/**
	 * testStorage passes the external storage directory to Constants.setMediaPath before checking.
	 * If the test package is missing there, it creates the packages folder and copies the bundled
	 * package into it. Any error is only logged.
	 */
	public void setResources() {
		try {			
			boolean exists = testStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (!exists) {				
				File folder = new File(Constants.STORAGE_PACKAGES);
				boolean ok = folder.mkdirs();
				
				Dbg.d("Creating path for package: " + ok);
				
				FileOutputStream fos = new FileOutputStream(new File(Constants.TEST_PACKAGE));
				try {
					Helpers.rewriteStream(getAssets().open("Podstawowy.mpkg"), fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			
		} catch (Exception e) {
			Dbg.e(e);
		}
	}
	
	/**
	 * Besides checking, this passes base to Constants.setMediaPath, so the most recent call
	 * decides which base the Constants paths use. Returns true only when the test package exists
	 * under that base and can be read.
	 */
	private boolean testStorage(String base) {
		Constants.setMediaPath(base, getApplicationContext());
		File file = new File(Constants.TEST_PACKAGE);
		boolean result = false;
		if (file.exists() && file.canRead()) {
			Dbg.d("File " + file.getAbsolutePath() + " seems to be ok");
			result = true;
		} else {
			Dbg.d("File " + file.getAbsolutePath() + " NOT FOUND");
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before the media check, so c() works even when start-up stops early.
		context = getApplicationContext();
		
		// Without media, the method returns before storage, settings or the speaker are set up.
		if (!Helpers.hasMedia()) {
			Dbg.d("No media found, app will not start!");
			return;
		}
		
		goodStorages = 0;		
		BufferedReader reader = null;
		AppSettings.getInstance(this);
		ExceptionHandler.register(this, true);
		try {
			// Counts every good mount point; each /proc/mounts line is split on whitespace and its
			// second field is the mount point.
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				Dbg.i("/proc/mounts   -> " + line);
				String[] parts = line.split("\\s");
				String folder = parts[1];
				Dbg.d("folder to try: " + folder);
				boolean good = testStorage(folder);
				if (good) goodStorages++;
			}
		} catch (Exception e) {
			Dbg.e(e);
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				Dbg.e(e);
			}
		}
		Dbg.i("Number of good storages " + goodStorages);
		
		
		{
			// The second scan stops at the first good mount, leaving the media path on that mount.
			// It also records the good and bad folders, the raw mounts, partitions and the
			// external and root directories in builder.
			StringBuilder builder = new StringBuilder(2048);
			builder.append("Number of good storages: " + goodStorages).append('\n');
			try {
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					Dbg.i("/proc/mounts   -> " + line);
					String[] parts = line.split("\\s");
					String folder = parts[1];
					Dbg.d("folder to try: " + folder);
					boolean good = testStorage(folder);
					if (good) {
						Dbg.i("Storage found!");
						builder.append("GOOD STORAGE: ").append(folder).append('\n');
						break;
					} else {
						builder.append("BAD STORAGE: ").append(folder).append('\n');
					}
					
					
				}
			} catch (Exception e) {
				Dbg.e(e);
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
					Dbg.e(e);
				}
			}
			builder.append("dumping /proc/mounts\n");
			Dbg.d("dumping /proc/mounts");
			reader = null;
			try {
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					Dbg.i("/proc/mounts   -> " + line);
					builder.append(line).append('\n');
				}
			} catch (Exception e) {
				Dbg.e(e);
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
					Dbg.e(e);
				}
			}
			
			reader = null;
			builder.append("dumping /proc/partitions");
			Dbg.d("dumping /proc/partitions");
			try {
				reader = new BufferedReader(new FileReader("/proc/partitions"));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					Dbg.i("/proc/partitions   -> " + line);
					builder.append(line).append('\n');
				}
			} catch (Exception e) {
				Dbg.e(e);
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
					Dbg.e(e);
				}
			}
			
			
			try {
				builder.append("External ").append(Environment.getExternalStorageDirectory().getAbsolutePath()).append('\n');
				Dbg.i("External " + Environment.getExternalStorageDirectory().getAbsolutePath());
				builder.append("Root ").append(Environment.getRootDirectory().getAbsolutePath()).append('\n');
				Dbg.i("Root " + Environment.getRootDirectory().getAbsolutePath());
			} catch (Exception e) {
				Dbg.e(e);
			}
		}
		
		// Runs after the scans, so it calls testStorage again with the external storage directory.
		setResources();
		
		FilesStorage.getInstance(this);
		AppSettings.getInstance(this);
		// When the NO_SYNTH marker file exists, both the language file check and speaker creation
		// are skipped.
		if (!(new File(Constants.NO_SYNTH)).exists()) {
			checkFolderContent();
			try {
				speaker = new Speaker(getApplicationContext());
			} catch (JIvonaException e) {
				Dbg.e(e);
				ExceptionHandler.incident(e);
			} catch (Exception e) {
				Dbg.e(e);
				ExceptionHandler.incident(e);
			}
		}
		
		try {
			// Any failure while reading the user key is ignored, and G.USER keeps its previous
			// value.
			G.USER = ((App) App.c()).getUserKey();
		} catch (Exception e) {
			
		}
	}
	
	
	
	/**
	 * Restores lang_pl.dat in the voice folder from the asset LANG_PL2 when the file is missing or
	 * its length differs from LANG_PL_SIZE2. File size is the only check, and an incident is
	 * reported before the copy.
	 */
	protected void checkFolderContent() {
		String folder = Constants.IVONA_VOXDB_DIR;
		
		String chooseString = LANG_PL2;
		long chooseSize = LANG_PL_SIZE2;
		
		
		Dbg.d("checking folder: " + folder);
		File langfile = new File(folder, "lang_pl.dat");
		Dbg.d("lang file exists? " + langfile.exists() + ", size? " + langfile.length() + ", expected? " + chooseSize);
		
		Log.i("MOWIK!","lang file exists? " + langfile.getAbsolutePath() + " " + langfile.exists() + ", size? " + langfile.length() + ", expected? " + chooseSize);
		
		if (!langfile.exists() || langfile.length() != chooseSize) {
			// restore the language file from the bundled asset
			ExceptionHandler.incident(new NullPointerException("bad lang dat " + langfile.exists() + " " + langfile.length()));
			Dbg.d("lang file not ok, restoring");
			langfile.delete();
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(langfile);
				Helpers.rewriteStream(c().getAssets().open(chooseString), fos);
			} catch (Exception e) {
				Dbg.e(e);
			} finally {
				Helpers.closeStream(fos);
			}
		} else {
			Dbg.d("lang file ok!");
		}
		
	}
	public DataRouter getRouter() throws IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// Created on first call; if the constructor throws, drouter stays null and the next call
		// tries again.
		if (drouter == null) {
			drouter = new DataRouter();
		}
		return drouter;
	}
	
	private DataRouter drouter;
	
	public List<Table> getPath() {
		return mPath;
	}
	
	public int getPathLen() {
		return mPath.size();
	}
	
	public boolean hasBoards() {
		return mPath.size() != 0;
	}
	
	public Table goBack() {
		// Never pops the last table. With [A,B] it returns A; with [A] it returns A and leaves the
		// path unchanged. An empty path throws NullPointerException.
		if (mPath.size() > 1)
			mPath.remove(mPath.size()-1);
		if (mPath.size() == 0)
			throw new NullPointerException("No more items to go back for");
		return mPath.get(mPath.size()-1);
	}
	
	public void goTo(Table b) {
		mPath.add(b);
	}
	
	public void clearPath() {
		mPath.clear();
	}
	
	public Table getBoard() {
		if (mPath.size() == 0)
			throw new NullPointerException("No items on path");
		return mPath.get(mPath.size()-1);
	}
	
	/**
	 * Replaces the last table on the path, the only one too.
	 */
	public void updateLast(Table newBoard) {
		// On an empty path remove(-1) throws IndexOutOfBoundsException, so a table must be pushed
		// first.
		mPath.remove(mPath.size()-1);
		mPath.add(newBoard);
	}
	
	public List<Board> getEditorPath() {
		return mEditorPath;
	}
	
	public int getEditorPathLen() {
		return mEditorPath.size();
	}
	
	public boolean hasEditorBoards() {
		return mEditorPath.size() != 0;
	}
	
	public Board goEditorBack() {
		// Same rule as goBack: the root board is never removed, and an empty editor path throws.
		if (mEditorPath.size() > 1)
			mEditorPath.remove(mEditorPath.size()-1);
		if (mEditorPath.size() == 0)
			throw new NullPointerException("No more items to go back for");
		return mEditorPath.get(mEditorPath.size()-1);
	}
	
	public void goEditorTo(Board b) {
		mEditorPath.add(b);
	}
	
	public void clearEditorPath() {
		mEditorPath.clear();
	}
	
	public Board getEditorBoard() {
		if (mEditorPath.size() == 0)
			throw new NullPointerException("Editor: No items on path");
		return mEditorPath.get(mEditorPath.size()-1);
	}
	
	public void updateEditorLast(Board newBoard) { 
		// Throws IndexOutOfBoundsException when the editor path is empty.
		mEditorPath.remove(mEditorPath.size()-1);
		mEditorPath.add(newBoard);
	}
	
	public List<BoardItem> getSentence() {
		return mSentence;
	}
	
	public int getSentenceLen() {
		return mSentence.size();
	}
	
	public void clearSentence() {
		mSentence.clear();
	}
	
	public void addToSentence(BoardItem bi) {
		mSentence.add(bi);
	}
	
	public void backspaceSentence() {
		// Does nothing on an empty sentence.
		if (mSentence.size() > 0)
			mSentence.remove(mSentence.size()-1);
	}
	
	public List<BoardItem> getEditorSentence() {
		return mEditorSentence;
	}
	
	public int getEditorSentenceLen() {
		return mEditorSentence.size();
	}
	
	public void clearEditorSentence() {
		mEditorSentence.clear();
	}
	
	public void addToEditorSentence(BoardItem bi) {
		mEditorSentence.add(bi);
	}
	
	public void backspaceEditorSentence() {
		if (mEditorSentence.size() > 0)
			mEditorSentence.remove(mEditorSentence.size()-1);
	}

	/**
	 * Each store is opened from its own database file on first request; if the constructor throws,
	 * the field stays null and the exception reaches the caller.
	 */
	private Connectors cons;
	private Connectors leftovers;
	private Connectors remaps;
	
	public Connectors getCons() throws InvalidKeyException, NumberFormatException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		if (cons == null) {
			cons = new Connectors("/mwkcon.db");
		}
		return cons;
	}
	
	public Connectors getLeftovers() throws InvalidKeyException, NumberFormatException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		if (leftovers == null) {
			leftovers = new Connectors("/mwklft.db");
		}
		return leftovers;
	}
	
	public boolean moreThanOne() {
		return goodStorages > 1;
	}
	
	
	public Connectors getRemaps() throws InvalidKeyException, NumberFormatException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		if (remaps == null) {
			remaps = new Connectors("/grrps.db");				
		}
		return remaps;
	}
	
	/**
	 * Anonymous subclass filled by an instance initializer; list order sets the sound ids used by
	 * sound().
	 */
	public List<Integer> SOUNDS = new ArrayList<Integer>() {
		private static final long serialVersionUID = -7522310146875115744L;
		{
		add(R.raw.click_01);
		add(R.raw.click_02);
		add(R.raw.click_03);
		add(R.raw.click_04);
		}
	}; 
	/**
	 * Caches one MediaPlayer per SOUNDS index, so each sound is created only once.
	 */
	private HashMap<Integer, MediaPlayer> PLAYERS = new HashMap<Integer, MediaPlayer>();
	
	public void sound(int id) {
		// ids 0 and 1 play nothing; the rest map onto SOUNDS from index 0
		switch (id) {
			case 0:
			case 1:
				break;
			default:
				// Example: id 2 plays SOUNDS index 0 and id 5 plays index 3; any id above 5 makes
				// SOUNDS.get throw IndexOutOfBoundsException.
				id -= 2;
				MediaPlayer mp = null; 
				
				if (PLAYERS.containsKey(id)) {
					mp = PLAYERS.get(id);
				} else {
					mp = MediaPlayer.create(getApplicationContext(), SOUNDS.get(id));
					PLAYERS.put(id, mp);
				}
				
				
				// A sound that is still playing is not restarted, so quick repeated calls play it
				// only once.
				if (!mp.isPlaying())
					mp.start();
				
		}
	}
	
	/**
	 * Returns the application context stored in onCreate, which lets code without a Context reach
	 * resources and assets.
	 */
	public static Context c() {
		return context;
	}
}
