/*
 * Runs a board editor: a grid of symbol items from one board of the selected package, plus a strip
 * below that collects a sentence from tapped items. An options menu and a context menu switch
 * between normal, edit and move modes. Each resume runs at most one gate step: licence acceptance,
 * then a device activation check, then package selection, each a result activity handled in
 * onActivityResult. The App object holds the board navigation path and the sentence, while mBoard
 * is the board on screen. Each item change goes through mBoard, then save, then updateContent, and
 * GridAdapter reads the mode, item count and cell sizes from the activity to draw cells.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.common.EnvyActivity;
import com.syrafen.common.Helpers;
import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.FileMangler;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.models.Board;
import com.syrafen.spboard.models.BoardItem;
import com.syrafen.spboard.view.common.LazyAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Activity whose fields carry the editor mode, the selected package, the board on screen and the
 * display settings read from AppSettings; most of them are filled in onCreate and refreshed in
 * onResume.
 */
@SuppressWarnings("deprecation")
public class EditorBoard extends EnvyActivity {
	
	// licencing
	private SharedPreferences preferences;
	/**
	 * Device id from FileMangler; passed to the Activator screen together with devCode.
	 */
	private String devKey;
	/**
	 * Unlock code derived from devKey; compared with the stored "acck" preference on resume and
	 * with the code returned from activation.
	 */
	private String devCode;
	
	/**
	 * Bundle keys for the mode, package name and pending item position, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_EDITOR_FLAG = "editor_flag";
	private static final String STATE_POS_TO_CHANGE = "postochange";
	private static final String STATE_PACKAGE_NAME = "pkg_name";
	
	// menu item options
	protected enum MenuItems {
		/**
		 * Ordinals double as options menu item ids and are mapped back with values()[id], so
		 * reordering constants changes which action an id runs; NEW is never added to the menu.
		 */
		EDITOR, NEW, SELECT, BUILD
	}
	
	// editor mode settings
	private static final int MODE_NORMAL = 0;
	/**
	 * Values for mEditor: normal taps navigate or build the sentence, edit taps open the item
	 * context menu, and in move mode the next tap chooses where the remembered item goes.
	 */
	private static final int MODE_EDIT = 1;
	private static final int MODE_MOVE = 2;
	
	// request codes
	private static final int REQUEST_EDIT_ITEM = 6;
	/**
	 * Request codes for the NewButton screen; the result branch decides between inserting and
	 * replacing the item at mPosToChange.
	 */
	private static final int REQUEST_NEW_ITEM = 7;
	
	/**
	 * set when there is no storage to work on
	 */
	private boolean mNoGo = false;
	
	
	/**
	 * Request codes for the package, activation and licence screens; they are distinct from the
	 * item codes so one switch in onActivityResult can route every result.
	 */
	private static final int RCODE_NEW_PKG = 10;
	private static final int RCODE_SELECT_PKG = 11;
	private static final int RCODE_SELECT_OR_NEW_PKG = 12;
	private static final int RCODE_ACTIVATE = 13;
	private static final int RCODE_LICENCE = 14;

	/** editor home board name */
	private static final String HOME_BOARD = "home";
	
	/**
	 * True only for a non-empty name; onResume stores "" to mark that selection was already
	 * requested, and that still counts as unset here.
	 */
	private boolean isPackageSet() {
		return (packageName != null && packageName.length() > 0);
	}

	/** currently edited package */
	private String packageName;
	
	/**
	 * Current mode, one of the MODE_ constants; kept across recreation via the saved state bundle.
	 */
	private int mEditor = 0;
	
	private App app;
	private TextView mTextOutput;
	private LinearLayout mOutput;
	
	/** context menu active item */
	private int mPosToChange = -1;
	
	/** number of grid columns */
	private int mColumnsNum;
	/**
	 * Grid cell size in pixels, set by configureGrid and applied to every cell in getView.
	 */
	int desired_cell_w;
	int desired_cell_h;
	
	/** provides the device id and its unlock code */
	FileMangler mangler;
	
	/**
	 * Settings singleton; its changed flag makes onResume reload layout, colours and sizes.
	 */
	private AppSettings mSets;
	
	/**
	 * Board on screen; setBoard, goBack and selectPackage replace it, and every item change edits
	 * it and then saves it.
	 */
	private Board mBoard = new Board();
	/**
	 * Folder of the selected package; stays null until a package is selected, and the Build menu
	 * item is hidden while it is null.
	 */
	private String packagePath;
	private HorizontalScrollView mHorizScroll;
	private LinearLayout mDialogBox;
	private GridView mGrid;
	/**
	 * Visibility values (View.VISIBLE or View.GONE) chosen in readConf for symbols and text in the
	 * strip and in the grid.
	 */
	private int mDialogTextMode;
	private int mDialogSymbolMode;
	private int mBoardSymbolMode;
	private int mBoardTextMode;
	
	/**
	 * Static screen metrics filled by configSizes; configureGrid divides SCREEN_W by the column
	 * count.
	 */
	private static float SCREEN_DENSITY = 1.0f;
	private static int SCREEN_W;
	private static int SCREEN_H;
	
	/**
	 * Width-to-height ratios: a square image, and cells taller than wide, e.g. a 100 px wide cell
	 * is 125 px tall.
	 */
	private static final float IMAGE_W_TO_H = 1.0f; 
	private static final float ITEM_W_TO_H = 0.8f; 
	
	/**
	 * Thumbnail size for sentence strip items, passed to displayLater.
	 */
	private static final int SENTENCE_ITEM_H = 48;
	private static int SENTENCE_ITEM_W = 38;
	
	/**
	 * Frame padding used by makeBackground: a thick frame marks items that link to another board.
	 */
	private static final int FRAME_WIDTH_IF_REFERENCE = 5;
	private static final int FRAME_WIDTH_IF_NO_REFERENCE = 1;
	/**
	 * Title given to the home board when createEmptyHome writes it.
	 */
	private static final String MAIN_TITLE = "Główna";
	
	/** number of displayed items */ 
	int mItemsInGrid;

	/** number of items */
	int mItems;
	
	
	/**
	 * Strip text colour and sizes, plus the base grid font size that getView scales per item.
	 */
	private int mDialogTextColor;
	private float mBoardTextSize;
	private float mDialogTextSize;

	/**
	 * If settings changed, layout and views are rebuilt first. Then only one gate runs per resume:
	 * the licence screen, else the activation screen, else package selection. Each is posted to a
	 * Handler, so the new activity starts after this resume returns.
	 */
	@Override
	protected void onResume() {
		Dbg.d("onResume");
		if (!mNoGo) {
			if (mSets.isChanged()) {
				readConf();
				updateContent();
				updateSentence();
				mSets.setNotChanged();
			}
		}
		// Only the exact value written after licence acceptance passes; a missing key reads as -1
		// and shows the terms again.
		if (preferences.getInt("accl", -1) != 1004) {
			ExceptionHandler.incident(new Exception("New app installed!"));
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					startActivityForResult(new Intent(EditorBoard.this, TermsAndConds.class), RCODE_LICENCE);
				}
			});
		} else if (!preferences.getString("acck", "").equals(devCode) && !isSuperuser()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(EditorBoard.this, Activator.class);
					i.putExtra("devkey", devKey);
					i.putExtra("devpcode", devCode);
					startActivityForResult(i, RCODE_ACTIVATE);
				}
			});
		} else  if (packageName == null) { 
			packageName = "";
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					openSelectOrNewPackageActivity();
				}
			});
		} 



		super.onResume();
	}
	
	
	/**
	 * Picks the column count for the current orientation, builds the strip background and chooses
	 * visibility modes. It needs mGrid and mDialogBox already found, so onCreate calls it only
	 * after findViewById.
	 */
	private void readConf() {
		if (isPortrait()) {
			Dbg.d("config for portrait");
			configureGrid(mSets.getBoardColsVert());
		}
		else {
			Dbg.d("config for landscape");
			configureGrid(mSets.getBoardColsHor());
		}
		// A black rounded layer under a layer in the settings colour; the 1 px inset leaves a thin
		// black border.
		PaintDrawable frame = new PaintDrawable(Color.BLACK);
		PaintDrawable solid = new PaintDrawable(mSets.getDialogBkgColor());
		
		frame.setCornerRadius(5);
		frame.setPadding(1, 1, 1, 1);

		solid.setCornerRadius(5);
		solid.setPadding(2, 2, 2, 2);

		LayerDrawable ld = new LayerDrawable(new Drawable[] {frame, solid});
		mDialogBox.setBackgroundDrawable(ld);
		
		mDialogTextColor = mSets.getDialogFontColor();
		mDialogTextSize = mSets.getDialogFontSize();
		mBoardTextSize = mSets.getBoardFontSize();
		// Display type 3 shows text only, 2 shows the image only, and any other value shows both;
		// the grid switch below uses the same codes.
		switch (mSets.getDialogDispType()) {
		case 3: // TEXT
			mDialogSymbolMode = View.GONE;
			mDialogTextMode = View.VISIBLE;
			break;
		case 2: // IMG
			mDialogSymbolMode = View.VISIBLE;
			mDialogTextMode = View.GONE;
			break;
		default: // IMG - TEXT
			mDialogSymbolMode = View.VISIBLE;
			mDialogTextMode = View.VISIBLE;
			break;
		}
		switch (mSets.getBoardDispType()) {
		case 3: // TEXT
			mBoardSymbolMode = View.GONE;
			mBoardTextMode = View.VISIBLE;
			break;
		case 2: // IMG
			mBoardSymbolMode = View.VISIBLE;
			mBoardTextMode = View.GONE;
			break;
		default: // IMG - TEXT
			mBoardSymbolMode = View.VISIBLE;
			mBoardTextMode = View.VISIBLE;
			break;
		}
	}
	
	/**
	 * Must run before readConf, because configureGrid derives cell width from SCREEN_W.
	 */
	private void configSizes() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_W = dm.widthPixels;
		SCREEN_H = dm.heightPixels;
		SCREEN_DENSITY = dm.density;
		Dbg.d("** screen " + SCREEN_W + "x" + SCREEN_H + 
				" dens " + SCREEN_DENSITY);
	}
	
	/**
	 * Without media, it posts a NoStorage launch and finishes. If external storage is not mounted,
	 * it shows an exit-only layout, clears the App editor path and sentence, and sets mNoGo.
	 * Otherwise it wires views, restores state, builds the device codes and selects the restored
	 * package.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dbg.d("onCreate");
		if (!Helpers.hasMedia()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(EditorBoard.this, NoStorage.class));
				}
			});
			finish();
		} else {
			app = app();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			preferences = PreferenceManager.getDefaultSharedPreferences(this);		
			
			mSets = AppSettings.getInstance();

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				// we can't read nor write!!
				setContentView(R.layout.no_storage);
				findViewById(R.id.NOSDExit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				app.clearEditorSentence();
				app.clearEditorPath();
				mNoGo = true;
			} else {
				configSizes();
	
				setContentView(R.layout.edit_board);
	
				findViewById(R.id.SPBackspace).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackClicked();
					}
				});
				findViewById(R.id.SPBackspace).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onBackLongClicked();
					}
				});
				
				findViewById(R.id.SPSentence).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSentenceFieldClicked();
					}
				});
	
				mHorizScroll = (HorizontalScrollView) findViewById(R.id.SPScroll);
	
				mOutput = (LinearLayout) findViewById(R.id.SpOutHolder);
				mTextOutput = ((TextView) findViewById(R.id.SPOutText));
				mTextOutput.setText("");
	
				mGrid = ((GridView) findViewById(R.id.SPGrid));
				Dbg.d("grid: " + mGrid);
				// Long press and tap both go to onItemClicked; returning true consumes the long
				// press, and registerForContextMenu lets edit mode open the menu with
				// showContextMenu.
				mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						onItemClicked(position);
						return true;
					}
				});
				registerForContextMenu(mGrid);
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onItemClicked(position);
					}
				});
	
	
				mDialogBox = (LinearLayout) findViewById(R.id.SPDialogBox);
				
				readConf();
				
				mAdapter = new GridAdapter(getApplicationContext());
				
				// The pending position is restored too, so a NewButton result that arrives after
				// recreation still targets the same item.
				if (savedInstanceState != null) {
					mEditor = savedInstanceState.getInt(STATE_EDITOR_FLAG, MODE_NORMAL);
					packageName = savedInstanceState.getString(STATE_PACKAGE_NAME);
					mPosToChange = savedInstanceState.getInt(STATE_POS_TO_CHANGE, mPosToChange);
				}

				// The device codes need a FileMangler; if it cannot be created, an error is shown
				// and the activity finishes before the adapter is attached.
				try {
					mangler = new FileMangler();
				} catch (Exception e) {
					Dbg.e(e);
					ErrMessage.show(getApplicationContext(), "Nie udało się uruchomić enkryptora: " + e.getMessage());
					finish();
					return;
				}

				devKey = mangler.getDeviceId(getApplicationContext());
				devCode = mangler.getDeviceUnlock(devKey);
				mGrid.setAdapter(mAdapter);
				mGrid.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
				// reset is false so the App's board path and sentence survive recreation; a null
				// or empty name only logs.
				selectPackage(packageName, false);
			}
		}
	}
	
	protected void onSentenceFieldClicked() {
		StringBuilder sb = new StringBuilder(128);
		for (BoardItem b: app.getEditorSentence()) {
			sb.append(b.getmName()).append(" ");
		}
		say(sb.toString().trim());
	}


	/**
	 * Shows the text as a toast with a "SAY: " prefix and hands it to App for speech.
	 */
	private void say(String tosay) {
		Dbg.d("say: " + tosay);
		showToast("SAY: " + tosay);
		app.say(tosay);
	}
	

	private GridAdapter mAdapter;
	LayoutInflater inflater;
	
	/**
	 * setBoard loads the board into mBoard, the App pushes it onto the editor path, and the grid
	 * and path label refresh.
	 */
	private void goTo(String board) {
		Dbg.i("open " + board);
		app.goEditorTo(setBoard(board));
		updateContent();
	}

	/**
	 * The App pops the path and returns the board to show, which becomes mBoard.
	 */
	private void goBack() {
		Dbg.d("goBack");
		mBoard = app.goEditorBack();
		updateContent();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(STATE_EDITOR_FLAG, mEditor);
		savedInstanceState.putString(STATE_PACKAGE_NAME, packageName);
		savedInstanceState.putInt(STATE_POS_TO_CHANGE, mPosToChange);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Path label joins board names with a trailing slash each, e.g. boards A then B give "A/B/".
	 * mItems must be set before notifyDataSetChanged, because getCount and getView read it.
	 */
	private void updateContent() {
		TextView tv = (TextView) findViewById(R.id.SPPath);
		StringBuilder sb = new StringBuilder(128);
		for (Board b: app.getEditorPath()) {
			sb.append(b.getName()).append('/');
		}
		tv.setText(sb.toString());
		mItems = mBoard.size();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Splits the routed name into prefix and file name and reads it through the App router. The
	 * file name is set before reading so a missing file can still be recognised as home and
	 * created. Any failure leaves an empty board, and mBoard is returned either way.
	 */
	private Board setBoard(String name) {
		mBoard = new Board();
		try {
			Dbg.i("loading editor board " + name);
			DataRouter.UriPair pair = DataRouter.extract(name);
			mBoard = new Board();
			mBoard.setFileName(pair.name);
			
			InputStream ins = app.getRouter().read(pair.prefix, pair.name);
			mBoard.load(pair.prefix, pair.name, ins);

		} catch (FileNotFoundException e) {
			// Missing file: only the home board is created; any other missing board stays empty
			// and is not written.
			Dbg.e(e);
			// Home board?
			try {
				Dbg.d("Creating empty home");
				createEmptyHome();
			} catch (Exception e1) {
				showErrorLoading("Nie udało się utworzyć pakietu");
			}
		} catch (Exception e) {
			Dbg.e(e);
			if (e.getMessage() != null) {
				showErrorLoading(e.getMessage());
			} else {
				showErrorLoading();
			}
		}
		return mBoard;
	}
	
	
	
	private void showErrorLoading(String msg) {
		ErrMessage.show(this, msg);
	}

	/**
	 * Generic message for storage read failures, also used when moving or deleting an item fails.
	 */
	private void showErrorLoading() {
		ErrMessage.show(this, "Nie można odczytać plików z karty SD. Upewnij się, że dane znajdują się w katalogu \"Mowik\", oraz że urządzenie nie jest podłączone do komputera w trybie dysku.");
	}

	/**
	 * Stamps the current package on the board before writing, so it lands under that package's
	 * editor prefix with its own file name.
	 */
	private void save(Board brd) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IOException {
		brd.setPackageName(packageName);
		app.getRouter().write(DataRouter.getEditorPrefix(brd.getPackageName()), brd.getFileName(), brd.serialize());
	}

	/**
	 * Writes only when the board's file name is the home name; an IOException is only logged,
	 * while crypto exceptions reach setBoard's handler.
	 */
	private void createEmptyHome() throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		try {
			if (HOME_BOARD.equals(mBoard.getFileName())) {
				Dbg.i("will try to save main board");
				mBoard.setName(MAIN_TITLE);
				mBoard.setFileName(HOME_BOARD);
				save(mBoard);
			}
		} catch (IOException e) {
			Dbg.e(e);
		}
	}
	
	/**
	 * Back leaves edit or move mode first, then steps up one board while the path holds more than
	 * one, and only then asks whether to exit; the key is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEditor != MODE_NORMAL) {
				changeMode(MODE_NORMAL);
				r = true;
			} else if (app.getEditorPathLen() > 1) {
				goBack();
				r = true;
			} else {
				showExitQuestionDialog("Czy chcesz wyjść z edytora?");
				r = true;
			}
		} else
			r = super.onKeyDown(keyCode, event);
		return r;
	}
	

	/**
	 * The "stub" title is replaced in onPrepareOptionsMenu according to the mode; without storage
	 * no items are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNoGo) {
			menu.add(0, MenuItems.EDITOR.ordinal(), 0, "stub");
			menu.add(0, MenuItems.SELECT.ordinal(), 0, "Zmień pakiet");
			menu.add(0, MenuItems.BUILD.ordinal(), 0, "Zbuduj...");
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Refreshes the edit item title for the current mode and shows Build only once a package path
	 * exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!mNoGo) {
			if (mEditor != MODE_NORMAL) {
				menu.findItem(MenuItems.EDITOR.ordinal()).setTitle("Wyłącz tryb edycji");
			} else {
				menu.findItem(MenuItems.EDITOR.ordinal()).setTitle("Tryb edycji");
			}
			menu.findItem(MenuItems.BUILD.ordinal()).setVisible(packagePath != null);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Refreshing matters because getCount adds the add cell only in edit mode and getView shows
	 * different icons per mode.
	 */
	private void changeMode(int mode) {
		mEditor = mode;
		updateContent();
	}

	private void openSettings() {
		startActivity(new Intent(this, SettingsView.class));
	}
	
	private void openNewPackageActivity() {
		startActivityForResult(new Intent(this, NewPackageName.class), RCODE_NEW_PKG);
	}

	private void openSelectPackageActivity() {
		startActivityForResult(new Intent(this, SelectPackageName.class), RCODE_SELECT_PKG);
	}
	
	private void openSelectOrNewPackageActivity() {
		startActivityForResult(new Intent(this, SelectPackageNameOrNew.class), RCODE_SELECT_OR_NEW_PKG);
	}
	
	/**
	 * Passes the package folder to PkgBuilder; its result comes back under the package-selection
	 * request code.
	 */
	private void openBuildPackageActivity() {
		Intent i = new Intent(this, PkgBuilder.class);
		i.putExtra("path", packagePath);
		startActivityForResult(i, RCODE_SELECT_PKG);
	}
	
	/**
	 * Edit mode can only be entered with a package selected; choosing it again in edit or move
	 * mode returns to normal.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		MenuItems selected = MenuItems.values()[item.getItemId()];
		switch (selected) {
		case EDITOR:
			if (mEditor == MODE_NORMAL) {
				if (isPackageSet()) {
					changeMode(MODE_EDIT);
				} else {
					showErrorDialog("Musisz wybrać istniejący lub utworzyć nowy pakiet");
				}
			} else 
				changeMode(MODE_NORMAL);
			break;
		case NEW:
			openNewPackageActivity();
			break;
		case SELECT:
			openSelectOrNewPackageActivity();
			break;
		case BUILD:
			openBuildPackageActivity();
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	
	/**
	 * Each cell gets an equal share of screen width minus 20 px, e.g. 480 px and 4 columns give
	 * 115 px wide and 143 px tall (115 / 0.8 truncated). A zero column count throws
	 * ArithmeticException here.
	 */
	private void configureGrid(int cols) {
		Dbg.d("setting no of cols " + cols);
		mColumnsNum = cols;
		
		Dbg.d("mGrid = " + mGrid);
		mGrid.setNumColumns(mColumnsNum);
		desired_cell_w = (SCREEN_W - 20) / mColumnsNum;
		desired_cell_h = (int) (desired_cell_w / ITEM_W_TO_H);
	}

	/**
	 * Gets an unused name from the router under the editor prefix of mBoard's package, saves an
	 * empty board with that name's file part, and returns the full reference for the linking item
	 * to store.
	 */
	private String createNewBoard(String name) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IOException {
		Dbg.d("package is:" + packageName);
		String reference = app.getRouter().getFreeName(DataRouter.getEditorPrefix(mBoard.getPackageName()), name);
		Dbg.d("reference is:" + reference);
		Board b = new Board();
		b.setPackageName(packageName);
		b.setName(name);
		b.setFileName(DataRouter.extract(reference).name);
		save(b);
		Dbg.d("new created and saved, name: " + name + ", ref: " + reference);
		return reference;
	}

	/**
	 * Only RESULT_OK results are handled; the super call runs for every result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String reference;
		int tsize;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// mPosToChange is -1 when the add cell was tapped, or the context-menu position for
			// "add before". Colour and size extras fall back to black, white and 100.
			case REQUEST_NEW_ITEM:
				String image = data.getStringExtra("image");
				String name = data.getStringExtra("name");
				int fr = data.getIntExtra("fgc", Color.BLACK);
				int bg = data.getIntExtra("bgc", Color.WHITE);
				boolean board = data.getBooleanExtra("ifbrd", false);
				boolean say = data.getBooleanExtra("say", false);
				tsize = data.getIntExtra("size", 100);
				
				// Images are stored in package form; editItem converts back with pkgToEditor
				// before prefilling the form.
				image = DataRouter.editorToPkg(image);
				
				reference = null;
				try {
					if (board) {
						reference = createNewBoard(name);
					}
					mBoard.add(mPosToChange, image, name, fr, bg, reference, say, tsize);
					save(mBoard);
					updateContent();
				} catch (Exception e) {
					Dbg.e(e);
					showErrorDialog("Nie udało się dodać elementu...");
				}
				break;
				
			// A link stays on its existing board when kept, gets a new board when first switched
			// on, and is dropped when switched off.
			case REQUEST_EDIT_ITEM:
				image = data.getStringExtra("image");
				name = data.getStringExtra("name");
				fr = data.getIntExtra("fgc", Color.BLACK);
				bg = data.getIntExtra("bgc", Color.WHITE);
				board = data.getBooleanExtra("ifbrd", false);
				say = data.getBooleanExtra("say", false);
				tsize = data.getIntExtra("size", 100);
				
				image = DataRouter.editorToPkg(image);
				
				reference = null;
				try {
					BoardItem it = mBoard.get(mPosToChange);
					boolean hadBoard = it.hasReference();
					if (board) {
						if (hadBoard) {
							reference = it.getmReference();
						} else {
							reference = createNewBoard(name);
						}
					} else {
						if (hadBoard) {
							reference = null;
						} else {
							reference = null;
						}
					}
					
					mBoard.put(mPosToChange, image, name, fr, bg, reference, say, tsize);
					save(mBoard);
					updateContent();
				} catch (Exception e) {
					Dbg.e(e);
					showErrorDialog("Nie udało się zmienić elementu...");
				}
				
				
				break;
				
			// The new package name arrives in the "msg" extra.
			case RCODE_NEW_PKG:
				String pkgName = data.getStringExtra("msg");
				createPackage(pkgName);
				break;
				
			case RCODE_SELECT_PKG:
				pkgName = data.getStringExtra("name");
				// Reselecting with reset clears the App path and sentence; picking the current
				// package does nothing.
				if (!pkgName.equals(packageName))
					selectPackage(pkgName, true);
				break;
				
			// The code is stored only when the returned value equals this device's code; otherwise
			// the next resume asks again.
			case RCODE_ACTIVATE: {
					Dbg.i("Activation");
					String dc = data.getStringExtra("devcode");
					if (dc == null || !dc.equals(devCode)) {
						showErrorDialog("Podany klucz jest niprawidłowy!");
					} else {
						preferences.edit().putString("acck", devCode).commit();
					}
				}
				break; 
				
			case RCODE_LICENCE:
				Dbg.i("Licence accepted");
				// Stores the value that onResume checks, so the terms screen is not shown again.
				preferences.edit().putInt("accl", 1004).commit();
				break;
				
			// An existing package comes in "name" and a new one in "new_name"; with neither extra,
			// nothing happens.
			case RCODE_SELECT_OR_NEW_PKG:
				if (data.hasExtra("name")) {
					pkgName = data.getStringExtra("name");
					if (!pkgName.equals(packageName))
						selectPackage(pkgName, true);
				} else if (data.hasExtra("new_name")) {
					pkgName = data.getStringExtra("new_name");
					createPackage(pkgName);
				}
				break;
			}
			
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * A package is a folder under the editor folder: an existing folder or a failed mkdirs shows
	 * an error, and otherwise the new package is selected with reset.
	 */
	private void createPackage(String pkgName) {
		String path = Constants.EDITOR_FOLDER + "/" + pkgName;
		if (new File(path).exists()) {
			showErrorDialog("Taki pakiet już istnieje");
		} else if (!new File(path).mkdirs()) {
			showErrorDialog("Nie udało się utworzyć folderu \"" + path + "\"");
		} else {
			selectPackage(pkgName, true);
		}
	}
	/**
	 * Empty names are ignored. After a reset the App holds no boards, so the home board is loaded.
	 * Without reset, the App's current board is reused. Load errors are only logged, and the strip
	 * and both indicators still refresh.
	 */
	private void selectPackage(String pkgName, boolean reset) {
		Dbg.i("Selecting: " + pkgName);
		if (pkgName == null || pkgName.length() == 0) {
			Dbg.i("no package selected");
		} else {
			packageName = pkgName;
			packagePath = Constants.EDITOR_FOLDER + "/" + packageName;
			if (reset) {
				app.clearEditorPath();
				app.clearEditorSentence();
			}
			try {
				if (app().hasEditorBoards()) {
					mBoard = app.getEditorBoard();
					updateContent();
				} else {
					goTo(DataRouter.makeEditorPath(packageName, HOME_BOARD));
				}
			} catch (Exception e) {
				Dbg.e(e);
			}
			updateSentence();
			((TextView) findViewById(R.id.EditorIndicator1)).setText("Edytujesz: " + pkgName);
			((TextView) findViewById(R.id.EditorIndicator2)).setText("Edytujesz: " + pkgName);
		}
	}
	
	/**
	 * Remembers the insert position so the REQUEST_NEW_ITEM result can use it.
	 */
	private void addNewItem(int pos) {
		mPosToChange = pos;
		Intent i = new Intent(this, NewButton.class);
		i.putExtra("path", packagePath);
		startActivityForResult(i, REQUEST_NEW_ITEM);
	}

	/**
	 * Prefills NewButton from the item with "p"-prefixed extras, while size and path use plain
	 * keys; the position is kept for the REQUEST_EDIT_ITEM result.
	 */
	private void editItem(int pos) {
		mPosToChange = pos;
		BoardItem item = getDispItem(mPosToChange);
		Intent i = new Intent(this, NewButton.class);
		i.putExtra("pimage", DataRouter.pkgToEditor(item.getmSymbolPath()));
		i.putExtra("pname", item.getmName());
		i.putExtra("pfgc", (int) item.getmBorderColor());
		i.putExtra("pbgc", (int) item.getmSolidColor());
		i.putExtra("pifbrd", item.hasReference());
		i.putExtra("psay", item.getSay());
		i.putExtra("size", item.getSize());
		i.putExtra("path", packagePath);
		startActivityForResult(i, REQUEST_EDIT_ITEM);
	}

	/**
	 * Edit mode: a real item opens the context menu, the cell right after the items adds to the
	 * end, and other cells are ignored. Move mode: the remembered item goes to the tapped position
	 * and the mode returns to edit even on failure. Normal mode: a linked item opens its board and
	 * joins the sentence only if marked to speak, and other items always join.
	 */
	private void onItemClicked(int pos) {
		Dbg.d("Item " + pos + " clicked");
		
		//
		// EDIT MODE
		//
		if (mEditor == MODE_EDIT) {
			if (pos < mItems) {
				mPosToChange = pos;
				mGrid.showContextMenu();
			} else if (pos == mItems) {
				addNewItem(-1);
			} else {
				return;
			}
		} else 
		//
		// MOVE MODE
		//
		if (mEditor == MODE_MOVE) {
			try {
				moveItem(mPosToChange, pos);
				updateContent();
			} catch (Exception e) {
				Dbg.e(e);
				showErrorLoading();
			}
			changeMode(MODE_EDIT);
		} else 
		//
		// NORMAL MODE
		//
		if (mEditor == MODE_NORMAL) {
			if (pos < mItems) {
				BoardItem item = getDispItem(pos);
				if (item.hasReference()) {
					goTo(item.getmReference());
					if (item.getSay()) {
						addSymbol(item);
					}
				} else {
					addSymbol(item);
				}
			} else {
				return;
			}
		} else {
			// Reached only if mEditor holds a value outside the three modes.
			throw new IllegalStateException("engine is in unknown state: " + mEditor);
		}
	}

	private void moveItem(int from, int to) throws Exception {
		mBoard.move(from, to);
		save(mBoard);
	}


	/**
	 * The App sentence and the strip view are updated together so they stay in step; swipe keeps
	 * the newest item in view.
	 */
	private void addSymbol(BoardItem item) {
		Dbg.i("adding sentence item");
		app.addToEditorSentence(item);
		Dbg.i("addes, update view");
		addToOutput(item);
		swipe();
		Dbg.i("view updated");
	}
	
	/**
	 * Drops the last strip view; does nothing when the strip is empty.
	 */
	private void backspaceOutput() {
		int len = mOutput.getChildCount();
		if (len != 0) {
			mOutput.removeViewAt(len - 1);
		}
	}

	/**
	 * Builds one strip cell with the dialog colour, size and visibility settings; tapping any cell
	 * speaks the whole sentence.
	 */
	private void addToOutput(BoardItem item) {
		View v = inflater.inflate(R.layout.sentence_item, null);
		v.setOnClickListener(sentenceFieldListener);
		ImageView symbol = (ImageView) v.findViewById(R.id.SPBItemImage);
		TextView text = (TextView) v.findViewById(R.id.SPBItemText);
		try {
			mAdapter.displayLater(item.getmSymbolPath(), symbol, SENTENCE_ITEM_W, SENTENCE_ITEM_H);
		} catch (Exception e) {
			Dbg.e(e);
		}
		text.setText(item.getmName());
		text.setTextColor(mDialogTextColor);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDialogTextSize);
		symbol.setVisibility(mDialogSymbolMode);
		text.setVisibility(mDialogTextMode);
		mOutput.addView(v);
	}
	
	/**
	 * Rebuilds the strip from the App sentence, after settings change, on package selection, or
	 * after a clear.
	 */
	private void updateSentence() {
		Dbg.i("rem views");
		mOutput.removeAllViews();
		Dbg.i("adding items");
		for (BoardItem item : app.getEditorSentence()) {
			addToOutput(item);
		}
		swipe();
	}

	/**
	 * context menu delete item
	 */
	private static final int CONTEXTM_DELETE = 2;
	
	/**
	 * context menu add item
	 */
	private static final int CONTEXTM_ADD = 4;
	
	/**
	 * context menu edit item
	 */
	private static final int CONTEXTM_EDIT = 5;
	
	/**
	 * context menu move item
	 */
	private static final int CONTEXTM_MOVE = 6;
	
	
	/**
	 * Every entry acts on mPosToChange, which onItemClicked set before opening the menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, CONTEXTM_DELETE, 0, "Usuń");
		menu.add(0, CONTEXTM_ADD, 0, "Dodaj przed");
		menu.add(0, CONTEXTM_EDIT, 0, "Edytuj");
		menu.add(0, CONTEXTM_MOVE, 0, "Przenieś");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case CONTEXTM_DELETE:
			deleteItem(mPosToChange);
			break;
		case CONTEXTM_ADD:
			addNewItem(mPosToChange);
			break;
		case CONTEXTM_EDIT:
			editItem(mPosToChange);
			break;
		case CONTEXTM_MOVE:
			changeMode(MODE_MOVE);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes, saves and refreshes; any failure shows the storage read message.
	 */
	private void deleteItem(int pos) {
		try {
			mBoard.delete(pos);
			save(mBoard);
			updateContent();
		} catch (Exception e) {
			Dbg.e(e);
			showErrorLoading();
		}
	}

	View.OnClickListener sentenceFieldListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSentenceFieldClicked();
		}
	};

	/**
	 * Removes the last word from both the App sentence and the strip.
	 */
	private void onBackClicked() {
		Dbg.d("Back clicked");
		app.backspaceEditorSentence();
		backspaceOutput();
	}

	/**
	 * Clears the whole sentence and rebuilds the now empty strip; returns true to consume the long
	 * press.
	 */
	private boolean onBackLongClicked() {
		Dbg.d("Clear clicked");
		app.clearEditorSentence();
		updateSentence();
		return true;
	}

	
	
	
	/**
	 * The 100 ms delay gives a just-added view time to be laid out before scrolling to the right
	 * edge.
	 */
	private void swipe() {
		mHorizScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHorizScroll.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);

	}

	public void imageLoadFailed() {
	}

	/** grid adapter */
	public class GridAdapter extends LazyAdapter {
		public GridAdapter(Context cntx) {
			super(cntx);
		}
		
		/**
		 * Returns mItems, plus one in edit mode for the add cell, e.g. 7 items in edit mode give 8
		 * cells; the result is also kept in mItemsInGrid.
		 */
		@Override
		public int getCount() {
			int fullrows;
				int items = mItems;
				if (mEditor == MODE_EDIT)
					items++;
				fullrows = items / mColumnsNum;
				Dbg.d("fullrows=" + fullrows);
				mItemsInGrid = items % mColumnsNum == 0 ? items : (fullrows + 1) * mColumnsNum;
			mItemsInGrid = items;
			return mItemsInGrid;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView, sizes each cell to the computed dimensions, and places text above
		 * or below the image per settings. Positions past the items become the add cell in edit
		 * mode or a blank cell. Action icons are then set per mode.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			RelativeLayout rl;
			if (convertView == null) {
				final LayoutInflater vi = (LayoutInflater) EditorBoard.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.speech_board_item, null);
				(v.findViewById(R.id.SPBItemChangeImg)).setVisibility(View.GONE);
			} else {
				v = convertView;
			}

			v.setLayoutParams(new GridView.LayoutParams(desired_cell_w, desired_cell_h));
			
			rl = (RelativeLayout) v.findViewById(R.id.SPItem);
			
			ImageView symbol = ((ImageView) v.findViewById(R.id.SPBItemImage));
			TextView text;
			
			// Recycled views may come from either layout, so both text views are set every time.
			if (mSets.getTextOnTop()) {
				((TextView) v.findViewById(R.id.SPBItemTextDown)).setVisibility(View.GONE);
				text = (TextView) v.findViewById(R.id.SPBItemTextUp);
				text.setVisibility(View.VISIBLE);
			} else {
				((TextView) v.findViewById(R.id.SPBItemTextUp)).setVisibility(View.GONE);
				text = (TextView) v.findViewById(R.id.SPBItemTextDown);
				text.setVisibility(View.VISIBLE);
			}
			
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBoardTextSize);
			
			if (position >= mItems) {
				Dbg.d("conf last items " + position + " " + mItems);
				if (mEditor == MODE_EDIT && position == mItems) {
					symbol.setVisibility(View.VISIBLE);
					symbol.setImageResource(R.drawable.add_big);
					symbol.setTag(null);
					text.setVisibility(View.VISIBLE);
					text.setText("Dodaj");
				} else {
					symbol.setVisibility(View.INVISIBLE);
					text.setVisibility(View.INVISIBLE);
				}
				rl.setBackgroundDrawable(makeBackground(Color.BLACK, Color.WHITE, 1));
			} else {
				
				BoardItem item = getDispItem(position);
				Dbg.d(item.toString());
				
				symbol.setVisibility(mBoardSymbolMode);
				text.setVisibility(mBoardTextMode);
				// Scales text by the item's size percent, e.g. 20 px and size 150 give 30 px.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBoardTextSize * (item.getSize() / 100.0f));
				
				int desired_w = desired_cell_w;
				int desired_h = (int) (desired_w / IMAGE_W_TO_H);
				displayImage(item.getmSymbolPath(), symbol, desired_w, desired_h, true);

				text.setText(item.getmName());
				text.setTextColor((int) item.getmBorderColor());
				
				// Linked items get the thick frame; backgrounds come from the shared
				// makeBackground cache.
				int sz = item.hasReference() ? FRAME_WIDTH_IF_REFERENCE : FRAME_WIDTH_IF_NO_REFERENCE;
				rl.setBackgroundDrawable(makeBackground(Color.BLACK, (int) item.getmSolidColor(), sz)); 
			} 
			
			if (mEditor == MODE_EDIT) {
				if (position < mItems) {
					v.findViewById(R.id.SPBItemAdd).setVisibility(View.VISIBLE);
					v.findViewById(R.id.SPBItemMove).setVisibility(View.GONE);
					v.findViewById(R.id.SPBItemRemove).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
					v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
					v.findViewById(R.id.SPBItemMove).setVisibility(View.GONE);
				}
			} else if ( mEditor == MODE_MOVE){
				v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemMove).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemMove).setVisibility(View.GONE);
			}
			return v;
		}

		public String getId() {
			return "edb";
		}
		
		/**
		 * Lets the sentence strip use the adapter's loader with its own thumbnail size.
		 */
		public void displayLater(String path, ImageView dest, int w, int h) {
			displayImage(path, dest, w, h, true);
		}

		/**
		 * A decode failure yields a null bitmap instead of an exception.
		 */
		@Override
		public Bitmap makeImage(String imfile, int desired_w, int desired_h) {
			Bitmap bmp;
			try {
				bmp = getBitmap(imfile, desired_w, desired_h);
			} catch (Exception e) {
				Dbg.e(e);
				bmp = null;
			}
			return bmp;
		}
	}
	

	/**
	 * Paths containing ":/" are routed: they are converted with editorToPkgEditor and decoded from
	 * two separate router streams over the same file. Other paths are decoded straight from the
	 * file system.
	 */
	private Bitmap getBitmap(String imfile, int desired_w, int desired_h) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IOException {
		Bitmap bmp;
		if (imfile.contains(":/")) {
			// routed path, read through the data router
			String s = DataRouter.editorToPkgEditor(imfile);
			
			bmp = BitmapHelpers.decodeBitmap(
					app.getRouter().getFileStream(s),
					app.getRouter().getFileStream(s),
					desired_w,
					desired_h); 
		} else {
			bmp = BitmapHelpers.decodeBitmap(imfile, desired_w, desired_h);
		}
		return bmp;
	}
	
	/**
	 * Background cache keyed by frame colour, fill colour and padding joined as text.
	 */
	private HashMap<String, LayerDrawable> layersMap = new HashMap<String, LayerDrawable>();

	/**
	 * Joins the three ints as decimal text, e.g. black, white and 1 give "-16777216-11". Equal
	 * keys return the same LayerDrawable instance to every cell that asks.
	 */
	public LayerDrawable makeBackground(int fcolor, int bcolor, int padding) {
		StringBuffer sb = new StringBuffer(32);
		sb.append(fcolor).append(bcolor).append(padding);
		String id = sb.toString();
		LayerDrawable ld;
		if (layersMap.containsKey(id)) {
			Dbg.d("loaded from cache");
			ld = layersMap.get(id);
		} else {
			PaintDrawable frame = new PaintDrawable(fcolor);
			PaintDrawable solid = new PaintDrawable(bcolor);
			
			frame.setCornerRadius(5);
			frame.setPadding(padding, padding, padding, padding);

			solid.setCornerRadius(5);
			solid.setPadding(2, 2, 2, 2);

			ld = new LayerDrawable(new Drawable[] {frame, solid});
			layersMap.put(id, ld);
		}
		return ld;
	}
	
	/**
	 * Positions past the board size are reduced by one board length, e.g. with 5 items position 6
	 * reads item 1.
	 */
	public BoardItem getDispItem(int position) {
		return (position < mBoard.size())
			? mBoard.get(position) 
			: mBoard.get(position - mBoard.size());
	}

	
}
