package com.syrafen.spboard.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.common.CameraProxy;
import com.syrafen.common.EnvyActivity;
import com.syrafen.common.Helpers;
import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.FileMangler;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.Connectors;
import com.syrafen.spboard.fs.DataRouter;
import com.syrafen.spboard.models.Board;
import com.syrafen.spboard.models.BoardItem;
import com.syrafen.spboard.models.TextBoardItem;
import com.syrafen.spboard.view.common.LazyAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Engine to the board.
 */
public class SpeechBoard extends EnvyActivity {

	private static final int REQUEST_EDIT_ITEM = 6;
	private static final int REQUEST_NEW_ITEM = 7;
	private String devCode;
	private String devKey;
	public static final String ACCEPTED_LICENCE = "accl";
	public static final String ACCEPTED_KEY = "acck";
	public static final int THIS_LICENCE_NO = 1004;
	private static final int RCODE_LICENCE = 10;
	private static final int RCODE_ACTIVATE = 11;
	/**
	 * Visibility of symbols on the board
	 */
	private int mBoardSymbolMode;
	/**
	 * Visibility of text on the board
	 */
	private int mBoardTextMode;
	/**
	 * Factor that tells about space between symbols
	 */
	private float spaceFactor;
	/**
	 * Space between symbols
	 */
	int SPACE;
	/**
	 * Should backspace button be visible
	 */
	private boolean mBackVisible;
	/**
	 * The text mode used in the dialog
	 */
	private int mDialogTextMode;
	/**
	 * The symbol mode used in the dialog
	 */
	private int mDialogSymbolMode;
	/**
	 * The color of dialog's text
	 */
	private int mDialogTextColor;
	/**
	 * Size of dialog's text
	 */
	private float mDialogTextSize;
	/**
	 * Size of board's text
	 */
	private float mBoardTextSize;
	/**
	 * Condition full: vibrate on touch 
	 */
	private boolean onTouchVibrate;
	/**
	 * What type of sound to produce on touch
	 */
	private int onTouchSound;
	/**
	 * Screen width, as it appeared int this instance
	 */
	private static int SCREEN_W;
	/**
	 * Screen height, as it appeared int this instance
	 */
	private static int SCREEN_H;
	/**
	 * Screen density, as it appeared int this instance
	 */
	private static float SCREEN_DENSITY = 1.0F;
    int desired_cell_w;
	int desired_cell_h;
    /**
     * Width of sentence item
     */
    private static int SENTENCE_ITEM_W = 56;
    /**
     * Height of sentence item
     */
    private static final int SENTENCE_ITEM_H = 70;
	
	
	/**
	 * Items width divided by its height
	 */
	private static final float ITEM_W_TO_H = 0.8F;
	
	/**
	 * Images width divided by its height
	 */
	private static final float IMAGE_W_TO_H = 1.0F;

	/**
	 * Frame width of items leading to another board
	 */
	private static final int FRAME_WIDTH_IF_REFERENCE = 5;

	/**
	 * Frame width of items not leading to another board
	 */
	private static final int FRAME_WIDTH_IF_NO_REFERENCE = 1;
	
	/**
	 * Application settings
	 */
	private AppSettings mSets;
	
	/**
	 * Application-wide instance
	 */
	private App app;
	
	/**
	 * Delay before the action of a touched button is performed
	 */
	private int delay = 0;
	
	/**
	 * Indicates that the application can't be operated further.
	 * For example there is no SDCard for application usage in the system 
	 */
	private boolean mNoGo = false;
	
	/**
	 * Board that your are operating
	 */
	private App.Table board = new App.Table(new Board(), new Board(), null);
	
	/**
	 * Encryptor used to obtain device codes
	 */
	FileMangler mangler;

	/**
	 * Adapter of the grid
	 */
	private GridAdapter mAdapter;

	/**
	 * Mode of operation 
	 */
	private int mode = MODE_NORMAL;
	private static final int MODE_NORMAL = 0;
	private static final int MODE_EDIT = 1;
	private static final int MODE_MOVE = 2;
	/**
	 * Position of the item to change
	 */
	private int mPosToChange = -1;

	/**
	 * Layout inflater used to make items retrieved from the boards
	 */
	private LayoutInflater inflater;
	
	/**
	 * LinearLayout being the top bar
	 */
    private LinearLayout mDialogBox;
    
    /**
     * Number of columns in the grid
     */
    private int mColumnsNum;

	/**
     * Count of items on the board
     */
	private int itemsCount;
	
	/**
	 * Are we untouchable now
	 */
	private boolean untouchable = false;
	
    /**
     * The output area
     */
    private LinearLayout mOutput;
    
    /**
     * The view where all backgrounds are set
     */
    private View mBkg;
    
    private int mAppBkgColor;
    
    /**
     * Output area if output area is used in text mode
     */
    private TextView mTextOutput;
    
    /**
     * Used to scroll output area
     */
    private HorizontalScrollView mHorizScroll;
    
    /**
     * The grid that displays symbols
     */
    private GridView mGrid;
    
    EditText keyboardDest;

    /**
     * The key indicating that preferences related to editor mode are passed during saveInstanceState
     */
	private static final String STATE_EDITOR_FLAG = "editor_flag";
	
    /**
     * The key indicating that preferences related to changed item are passed to save NI state
     */
	private static final String STATE_POS_TO_CHANGE = "postochange";
	
	/**
	 * Preferences 
	 */
	private SharedPreferences preferences;
	
	private static final int DIALOG_SHOULD_DELETE = 993006;
	private int dialogHeight;
	private ImageView backspaceButton;
	private int backspaceWidth;
	private View keyboardView;
	private int keyboardWidth;
	
    @Override
    public void onAttachedToWindow() {
        // The window type is set before the superclass attaches the window.
        this.getWindow().setType(
                WindowManager.LayoutParams.TYPE_KEYGUARD);
        super.onAttachedToWindow();
    }
    
    
	@Override
	protected void onResume() {
		super.onResume();
		if (!mNoGo) {
			if (mSets.isChanged()) {
				// The soft keyboard is kept down while the sentence is rebuilt from the new
				// settings and turned back on afterwards.
				forceKeyboardVisible = false;
				
				// reload config
				readConf();
				updateContent();
				updateSentence();
				
				// The change flag is cleared only after the reload, so a failure above leaves it
				// set and the next resume retries.
				mSets.setNotChanged();
				
				forceKeyboardVisible = true;
			}
			
			// verify licence status
			if (preferences.getInt(ACCEPTED_LICENCE, -1) != THIS_LICENCE_NO) {
				// Starting the activity is posted so it runs after onResume has returned.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						startActivityForResult(new Intent(SpeechBoard.this,
								TermsAndConds.class), RCODE_LICENCE);
					}
				});
			}
			findViewById(R.id.SPPath).setBackgroundColor(mAppBkgColor);
			
			findViewById(R.id.SPGrid).setBackgroundColor(
					mAppBkgColor);
			// Resuming always drops the soft keyboard and forgets the text field it was attached
			// to.
			hideKeyboard();
		}
	}

	/**
	 * Configures board
	 */
	private void readConf() {
		// A setting of 10 percent gives a factor of 0.1, so a 4-column portrait grid on a 720
		// pixel screen gets 18 pixels of spacing.
		spaceFactor = ((float) mSets.getSpacePercent()) / 100.0f;
		if (isPortrait()) {
			Dbg.d("config for portrait");
			float cols = mSets.getBoardColsVert();
			float desiredWidth = (float) SCREEN_W / cols;
			float space = desiredWidth * spaceFactor;
			SPACE = (int) space;
			// SPACE must be set before configureGrid, because the cell height subtracts a share of
			// it.
			configureGrid(mSets.getBoardColsVert());
		} else {
			Dbg.d("config for landscape");
			int cols = mSets.getBoardColsHor();
			// Integer division runs before the factor is applied, so the width per column is
			// truncated first, unlike the portrait branch which divides in float.
			float space = (SCREEN_W / cols) * spaceFactor;
			SPACE = (int) space;
			configureGrid(mSets.getBoardColsHor());
		}
		mGrid.setHorizontalSpacing(SPACE);
		mGrid.setVerticalSpacing(SPACE);
		
		// get borders for the bar
		PaintDrawable frame = new PaintDrawable(0xFF000000);
		PaintDrawable solid = new PaintDrawable(mSets.getDialogBkgColor());
		frame.setCornerRadius(5.0F);
		frame.setPadding(1, 1, 1, 1);
		solid.setCornerRadius(5.0F);
		solid.setPadding(2, 2, 2, 2);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { frame, solid });

		mAppBkgColor = mSets.getAppBkgColor();
		mBackVisible = mSets.getBackVisibility();
		mDialogBox.setBackgroundDrawable(ld);
		mDialogTextColor = mSets.getDialogFontColor();
		mDialogTextSize = mSets.getDialogFontSize();
		mBoardTextSize = mSets.getBoardFontSize();
		
		onTouchVibrate = mSets.getSymbolTouchVibr();
		onTouchSound = mSets.getSymbolTouchSound();
		
		// delay
		delay = mSets.getDelay() * 500;
		
		// keyboard visibility
		keyboardView.setVisibility(mSets.getKeyboardVisibility() ? View.VISIBLE : View.GONE);
		
		// mini, text, symbols
		switch (mSets.getDialogDispType()) {
		case 3:
			mDialogSymbolMode = View.GONE;
			mDialogTextMode = View.VISIBLE;
			break;
		case 2:
			mDialogTextMode = View.GONE;
			mDialogSymbolMode = View.VISIBLE;
			break;
		default:
			mDialogSymbolMode = View.VISIBLE;
			mDialogTextMode = View.VISIBLE;
		}

		// The board uses the same display type codes as the dialog: 3 is text only, 2 is symbols
		// only.
		switch (mSets.getBoardDispType()) {
		case 3:
			mBoardSymbolMode = View.GONE;
			mBoardTextMode = View.VISIBLE;
			break;
		case 2:
			mBoardTextMode = View.GONE;
			mBoardSymbolMode = View.VISIBLE;
			break;
		default:
			mBoardSymbolMode = View.VISIBLE;
			mBoardTextMode = View.VISIBLE;
		}

		// With a multiplier of 100 and density 2.0 the dialog bar is 192 pixels high; the
		// multiplier is a percentage of a 96 dp base.
		dialogHeight = (int)((mSets.getDialogMul() / 100.0F) * 96.0F * SCREEN_DENSITY);
		mDialogBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight));
		
		// The backspace width is a percentage of a 48 dp base, e.g. 150 at density 1.5 gives 108
		// pixels.
		backspaceWidth = (int)((mSets.getBackspaceMul() / 100.0F) * 48.0F * SCREEN_DENSITY);
		backspaceButton.setLayoutParams(new LinearLayout.LayoutParams(backspaceWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The keyboard button width is a percentage of a 30 dp base.
		keyboardWidth = (int)((mSets.getKeyboardMul() / 100.0F) * 30.0F * SCREEN_DENSITY);
		keyboardView.setLayoutParams(new LinearLayout.LayoutParams(keyboardWidth, ViewGroup.LayoutParams.MATCH_PARENT));


        int vol = mSets.getInitVol();
        AudioManager audioManager =
                (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored volume runs 0 to 99 and is scaled to the stream's maximum, e.g. 50 with a
        // maximum of 15 gives 7 after truncation.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int)( vol / 99.0F * max), 0);
	}

	@Override
	protected void onDestroy() {
		if(mAdapter!=null) {
			mAdapter.clear();
			mAdapter.finish();
			mAdapter=null;
		}
		super.onDestroy();
	}

	/**
	 * Configures sizes according to screen display size
	 */
	private void configSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SCREEN_W = dm.widthPixels;
        SCREEN_H = dm.heightPixels;
        SCREEN_DENSITY = dm.density;
	    Dbg.d("** screen " + SCREEN_W + "x" + SCREEN_H + " dens " + SCREEN_DENSITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When no storage is usable, leaving the screen ends the whole process instead of keeping
		// a dead activity.
		if (mNoGo) {
			System.exit(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dbg.d("onCreate");
		
		// Quit if no external memory available
		if(!Helpers.hasMedia()) {
	        new Handler().post( new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SpeechBoard.this, NoStorage.class));
                }       
            });
	        finish();
			return;
		}

		app = app();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mSets = AppSettings.getInstance();
		
		// get your mangler ready
		try {
			mangler = new FileMangler();
		} catch (Exception e) {
			Dbg.e(e);
			ErrMessage.show(
					getApplicationContext(),
					"Nie udało się uruchomić enkryptora: " + e.getMessage());
			finish();
			return;
		}

	    // The unlock code is derived from the device id and later compared with the code returned
	    // from activation.
	    devKey = mangler.getDeviceId(getApplicationContext());
	    devCode = mangler.getDeviceUnlock(devKey);
	    
	    String state = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED.equals(state)) {
	    	
	    	// ensure package catalogs are present
	    	ensureWeHaveFolders();
	    	
	    	// get screen elements
	    	configSizes();
	        
			// show content
			setContentView(R.layout.speech_board);
            
			backspaceButton = (ImageView) findViewById(R.id.SPBackspace);
			backspaceButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	onBackClicked();
                }
            });
            backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onBackLongClicked();
                }
            });
            findViewById(R.id.SPSentence).setOnClickListener(sentenceFieldListener);
            findViewById(R.id.SPDialogBox).setOnClickListener(sentenceFieldListener);
            findViewById(R.id.SpOutHolder).setOnClickListener(sentenceFieldListener);
            
            mHorizScroll = (HorizontalScrollView) findViewById(R.id.SPScroll);
            mOutput = (LinearLayout) findViewById(R.id.SpOutHolder);
            mTextOutput = (TextView) findViewById(R.id.SPOutText);
            mTextOutput.setText("");
            
            mGrid = (GridView) findViewById(R.id.SPGrid);
            mBkg = findViewById(R.id.SPBkg);
            Dbg.d("grid: " + mGrid);
            keyboardView = findViewById(R.id.SpKeyboard);
            keyboardView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // add "free" symbol
                    keyboard();
                }
            });
            
			mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClicked(position, true);
					return true;
				}
			});
			registerForContextMenu(mGrid);
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onItemClicked(position, false);
				}
			});
			mDialogBox = (LinearLayout) findViewById(R.id.SPDialogBox);
			
			// readConf needs mDialogBox, the grid, the backspace button and the keyboard view, so
			// it runs only after all of them are found.
			readConf();

			mAdapter = new GridAdapter(getApplicationContext());
			// Editor mode and the selected position survive recreation through the saved state
			// bundle.
			if(savedInstanceState!=null) {
				mode = savedInstanceState.getInt(STATE_EDITOR_FLAG, MODE_NORMAL);
				mPosToChange = savedInstanceState.getInt(STATE_POS_TO_CHANGE, mPosToChange);
			}
			mGrid.setAdapter(mAdapter);
			try {
				// When boards are already open the current table is reused; otherwise the home
				// board is opened.
				if(app().hasBoards()) {
					// sample board
					board = app.getBoard();
					updateContent();
				} else {
					// open main board
					goTo(HOME_BOARD, "Główna");
				}
			} catch (Exception e) {
				Dbg.e(e);
			}
			
			// The sentence view is rebuilt from the sentence kept by App, so it survives
			// recreation of the activity.
			updateSentence();
		} else {
		     setContentView(R.layout.no_storage);
	            
             findViewById(R.id.NOSDExit).setOnClickListener(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {
                     finish();
                 }
             });
             // This branch runs only when media was reported present but external storage is not
             // mounted.
             app.clearSentence();
             app.clearPath();
             mNoGo  = true;
		}
	}

    private void ensureWeHaveFolders() {
        try {
            Dbg.d("creating remaps " + new File(Constants.REMAPS_FOLDER).mkdir());
            Dbg.d("creating user storage " + new File(Constants.USER_STORAGE_FOLDER).mkdirs());
        } catch (Exception e) {
            Dbg.e(e);
        }
    }

    /**
     * Click on output field (top band)
     */
    View.OnClickListener sentenceFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSentenceFieldClicked();
        }
    };

    /**
     * Reason the context menu is shown for
     */
    private int contextReason = CNTX_REASON_EDITOR;
    private static final int CNTX_REASON_EDITOR = 0;
    private static final int CNTX_REASON_NEW = 1;
    private static final int CNTX_REASON_NEW_SYMBOL = 2;
    private static final int RCODE_VERIFY_PIN_FOR_EDIT = 8;
    private static final int RCODE_VERIFY_PIN_FOR_SETTINGS = 9;
    private static final int CONTEXTM_ADD = 4;
    private static final int CONTEXTM_DELETE = 2;
    private static final int CONTEXTM_EDIT = 5;
    private static final int CONTEXTM_MOVE = 6;
    private static final int CONTEXTM_NONE = 7;
    private static final int CONTEXTM_IMG_CHANGE = 8;
    private static final int CONTEXTM_IMG_CHANGE_BACK = 9;
    private static final int CONTEXTM_HIDE = 10;
    private static final int CONTEXTM_IMG_CHANGE_DRIVE = 81;
    private static final int CONTEXTM_IMG_CHANGE_PHOTO = 82;
    private static final int CONTEXTM_ADD_BUTTON = 19;
    private static final int CONTEXTM_SYMBOL = 23;
    private static final int CONTEXTM_SYMBOL_PACKAGE = 24;
    private static final int CONTEXTM_SYMBOL_DRIVE = 25;
    private static final int CONTEXTM_SYMBOL_PHOTO = 26;
    private static final int CONTEXTM_ADD_BUTTON_TO = 20;
    private static final int CONTEXTM_ADD_BUTTON_ADD_TO_DIALOG = 21;
    private static final int CONTEXTM_ADD_BUTTON_DONT_ADD_TO_DIALOG = 22;
    private static final int RCODE_CHANGE_IMAGE = 12;
    private static final int RCODE_CHANGE_IMAGE_TO_PHOTO = 13;
	private static final int RCODE_NEW_IMAGE_DRIVE = 14;
	private static final int RCODE_NEW_IMAGE_PHOTO = 15;
	private static final int RCODE_NEW_IMAGE_PKG = 16;
	/**
	 * If set to true new button will be added to the dialog
	 */
	boolean newButtonAddToDialog;
	/**
	 * If set to true new button will open another board
	 */
	boolean newButtonTo;
	/**
	 * New button symbol path
	 */
	String newButtonSymbol;
	/**
	 * New button name
	 */
	String newButtonName;
	/**
	 * If set to true the soft keyboard is shown when a text item is added
	 */
	boolean forceKeyboardVisible = true;

	/**
	 * Things happening after the keyboard button is touched
	 */
	protected void keyboard() {
        addSymbol(new TextBoardItem());
	}


    /**
	 * Things happening after sentence field is touched
	 */
	protected void onSentenceFieldClicked() {
		Dbg.d("sentence clicked");
		// The spoken form joins names with "|" while the toast joins them with spaces.
		StringBuilder sb = new StringBuilder(128);
		StringBuilder sbt = new StringBuilder(128);
		for(BoardItem b : app.getSentence()) {
			sb.append(b.getmName()).append(" ");
			sbt.append(b.getmName()).append("|");
		}
		
		// An empty sentence neither shows a toast nor speaks.
		if(sb.length()!=0) {
			showToast("" + sb);
			say(sbt.toString().trim());
		}
	}

	/**
	 * Say the given sentence
	 * @param tosay
	 */
	private void say(String tosay) {
		// Null or empty text is never passed on to speech.
		if(tosay !=null&&tosay.length()!=0) {
			app.say(tosay);
		}
	}

	/**
	 * Name of the home board. Has to be non-editable
	 */
	private static final String HOME_BOARD = DataRouter.getPackagePrefix("Podstawowy") + "home";
	
	/**
	 * Opens and displays the given board
	 */
	private void goTo(String brd_name, String name) { 
		Dbg.i("open " + brd_name);
		// The table holds the read-only board and its editable overboard.
		board = setBoard(brd_name); // set board, board has derivates 
		board.setTag(name);
		app.goTo(board);
		updateContent();
	}
	
	/**
	 * Goes back to previous board.
	 */
	private void goBack() {
		Dbg.d("goBack");
		board = app.goBack();
		updateContent();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(STATE_EDITOR_FLAG, mode);
		savedInstanceState.putInt(STATE_POS_TO_CHANGE, mPosToChange);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Displays content read somehere from configuration
	 */
	private void updateContent() {
		// update path
		TextView tv = (TextView) findViewById(R.id.SPPath);
		StringBuilder sb = new StringBuilder(128);
		for(App.Table b : app.getPath()) {
			sb.append(b.getTag()).append('/');
		}
		tv.setText(sb.toString());
		
		Dbg.d("brd: " + board.board() + ", ovr" + board.overboard());
		// update grid
		mAdapter.notifyDataSetChanged();
		// The invalidate is posted 100 ms later so the grid redraws once the adapter change has
		// been laid out.
		mGrid.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGrid.invalidate();
            }
        }, 100);
	}
	
	/**
	 * Reads board brd and returns it.
	 * Name is given the Card Path (public directory).
	 * @param path Path to the board
	 * @param ro Whether the board is read-only
	 * @return read board
	 * @throws Exception
	 */
	private Board readBoard(String path, boolean ro) throws Exception {
		Board b = new Board();
		Dbg.i("RD: " + path);
		
		// read package
		DataRouter.UriPair pair = DataRouter.extract(path);
		InputStream ins = app.getRouter().read(pair.prefix, pair.name);
		
		// load board
		b.load(pair.prefix, pair.name, ins);
		b.setReadOnly(ro);
		return b;
	}
	
	/**
	 * Sorts out the path and returns mapped table.
	 * Package packageName is a public directory (/sdcard/mowik/packageName), while  
	 * data path is described by DataRouter scheme, ie. user/path for user.
	 * @param name
	 * @return
	 */
	private App.Table setBoard(String name) {
		// Boards are read-only unless DataRouter reports the name as the user's own.
		boolean readOnly = true;

        // strip protocol prefixes
		
        if(name.startsWith(DataRouter.EDITOR_PREFIX)) {
            name = name.replaceFirst(DataRouter.EDITOR_PREFIX, "");
        }
        
        if(name.startsWith(DataRouter.EDITOR_PREFIX)) {
            name = name.replaceFirst(DataRouter.EDITOR_PREFIX, "");
        }
        
		Dbg.i("loading board " + name);
		if(DataRouter.isOwners(name)) {
			readOnly  = false;
		}
		
		Board tb = null;
		Board to = null;
		// For read-only boards the package board is read; a missing file only shows the generic
		// loading error.
		if(readOnly) {
	        // This ain't editable board
	        try {
	            tb = readBoard(name, true);
	        } catch (FileNotFoundException e) {
	            Dbg.e(e);
	            showErrorLoading();
	        } catch (Exception e) {
	            Dbg.e(e);
	            if(e.getMessage()!=null) {
	                showErrorLoading(e.getMessage());
	            } else {
	                showErrorLoading();
	            }
	        }
		}

		try {
    		// The overboard of a package board is the user board linked through the connectors, if
    		// any.
    		if(readOnly) {
    			Dbg.i("loading overboardboard from connectors " + name);
    			if(app.getCons().contains(name)) {
    				to = readBoard(app.getCons().get(name), false);
    			}
    		} else {
    			// this is dialog board or user-made board, in both cases it's editable and not connected
    			Dbg.i("loading users data " + name);
    			// A missing user board is only logged, because a new board has no file yet.
    			try {
    			    to = readBoard(name, false);
    			} catch (FileNotFoundException e) {
    			    Dbg.e(e);
                } catch (Exception e) {
    				Dbg.e(e);
    				if(e.getMessage()!=null) {
    					showErrorLoading(e.getMessage());
    				} else {
    					showErrorLoading();
    				}
    			}
    		}
		} catch (FileNotFoundException e) {
		    Dbg.e(e);
        } catch (Exception e) {
			Dbg.e(e);
			ExceptionHandler.incident(e);
			if(e.getMessage()!=null) {
				showErrorLoading(e.getMessage());
			} else {
				showErrorLoading();
			}
		}
		
		// Neither half of the table is ever null: a failed read gives an empty Board.
		if(to==null) {
			to = new Board();
		}
		
		if(tb==null) {
			tb = new Board();
		}
		
		return new App.Table(tb, to, name);
	}

	private void showErrorLoading(String msg) {
	    ErrMessage.show(this, msg);
	}
	
	private void showErrorLoading() {
	    ErrMessage.show(
			this,
			"Nie można odczytać plików z karty SD. Upewnij się, że dane znajdują się w katalogu \"Mowik\", oraz ze urządzenie nie jest podłączone do komputera w trybie dysku.");
	}

	/**
	 * Saves given board as owned by the user.
	 * @param brd Board to serialize
	 */
	private void save(Board brd) throws InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, IOException {

		// Every save writes under the owner prefix, whatever package the board came from.
		brd.setPackageName(DataRouter.getOwnerPrefix());
		app.getRouter().write(DataRouter.getOwnerPrefix(), brd.getFileName(), brd.serialize());		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// Back goes up a level while the path has more than one board, except in move mode
			// where it does nothing.
			if (app.getPathLen() > 1) {
				if(mode != MODE_MOVE) {
					goBack();
				}
			} else {
				// On the top board back leaves edit mode first, and only from normal mode asks to
				// exit.
				if (mode == MODE_EDIT) {
					changeMode(MODE_NORMAL);
				} else if (mode == MODE_NORMAL) {
					checkExit();
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void checkExit() {
		if (isMyLauncherDefault()) {
			startLauncherChooser();
		} else {
		    showExitQuestionDialog("Czy chcesz wyjść z aplikacji?");
    	}
    }

	/**
	 * Options menu displayed on press of "Menu key". You can open
	 * settings or information about the program here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ADDITIONAL is never added here.
		if (!mNoGo) {
			menu.add(Menu.NONE, MenuItems.EDITOR.ordinal(), Menu.NONE, "Tryb edycji");
			menu.add(Menu.NONE, MenuItems.SETTINGS.ordinal(), Menu.NONE, "Ustawienia");
			menu.add(Menu.NONE, MenuItems.ABOUT.ordinal(), Menu.NONE, "O programie");
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Enum used to mark items in options menu @see onCreateOptionsMenu
	 */
	protected enum MenuItems {
		EDITOR, SETTINGS, ADDITIONAL, ABOUT
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!mNoGo) {
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates a new board
	 * @param name Proposed template name of the board
	 * @return its reference
	 */
	private String createNewBoard(String name) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IOException 	{
		Dbg.d("createNewBoard: creating new board named " + name);
		// The router picks a free file name so a new board does not overwrite an existing one.
		String reference = app.getRouter().getFreeName(DataRouter.getOwnerPrefix(), name);
		Dbg.d("createNewBoard: free reference is " + reference);
		Board b = new Board();
		// The package is set to "$" here, but save replaces it with the owner prefix before
		// writing.
		b.setPackageName("$");
		// An empty name falls back to the main board title.
		b.setName(name.length()==0 ? "Główna" : name);
		b.setFileName(reference);
		save(b);
		Dbg.d("createNewBoard: new brd pkg=" + b.getPackageName() + ", fname=" + b.getFileName());
		return DataRouter.makeOwnerPath(reference);
	}
	
	private String getBoardPath() {
		// An empty board has no path, so it gets no connector and saveOverboard skips the link.
		return board.board().isEmpty() ? null : DataRouter.getPackagePrefix(board.board().getPackageName()) + board.board().getFileName();
	}

	/**
	 * Changes the mode of operation.
	 * If mode is EDIT, a user board connected to the current board
	 * is created when there is none yet.
	 * @param newmode MODE_NORMAL, MODE_EDIT or MODE_MOVE
	 */
	private void changeMode(int newmode) {
		if(newmode==MODE_EDIT) {
			try {
				// we should create new board if there's no remapping available
				// current board's name is being used to create this
				// but skip for empty boards
				if(!board.board().isEmpty()) {
					String name = getBoardPath();
					Dbg.d("looking for con for " + name);
					Connectors cons = app.getCons();
					if(!cons.contains(name)) {
						
						String con = createNewBoard(board.board().getName());
						Dbg.d("created new board: " + con + ", linked to " + name);
						cons.add(name, con);
					} else {
						Dbg.d("connection already made");
					}
				} else {
					Dbg.d("board is empty, so no con is req");
				}
			} catch(Exception e) {
				ExceptionHandler.incident(e);
				showErrorDialog("Nie można przejść do trybu edycji.");
				updateContent();
				return;
			}
		}
		mode = newmode;
		updateContent();
	}
	
	private void openSettings() {
		startActivity(new Intent(this, SettingsView.class));
	}
	
	/**
	 * Called on option item clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// Item ids are enum ordinals, so the enum order must not change while ids are in use.
		MenuItems selected = MenuItems.values()[itemId];
		switch (selected) {
		case SETTINGS:
			if(mSets.hasPinForSettings()) {
				verifyPinForSettings();
			} else {
				openSettings();
			}
			break;
		case EDITOR:
			if (mode == MODE_NORMAL) {
			    // check if enabled pin

			    if(mSets.hasPinForEdit()) {
			        verifyPinForEdit();
			    } else {
			        changeMode(MODE_EDIT);
			    }
			} else {
				changeMode(MODE_NORMAL);
			}
			break;
		case ADDITIONAL:
			startLauncherChooser();
			break;
		case ABOUT:
			startActivity(new Intent(this, About.class));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void verifyPinForEdit() {
        Intent i = new Intent(this, Pinpad.class);
        i.putExtra("label", "Wprowadź PIN aby uruchomić tryb edycji");
        i.putExtra("oldpin", mSets.getPinForEdit());
        startActivityForResult(i, RCODE_VERIFY_PIN_FOR_EDIT);
    }
    private void verifyPinForSettings() {
        Intent i = new Intent(this, Pinpad.class);
        i.putExtra("label", "Wprowadź PIN aby wejść do ustawień");
        i.putExtra("oldpin", mSets.getPinForSettings());
        startActivityForResult(i, RCODE_VERIFY_PIN_FOR_SETTINGS);
    }
    
	/**
	 * Configures the grid view using given number of columns
	 * @param cols Number of columns to set
	 */
	private void configureGrid(int cols) {
	    Dbg.d("setting no of cols " + cols);
		mColumnsNum = cols;
		Dbg.d("mGrid = " + mGrid);
		mGrid.setNumColumns(mColumnsNum);
		// The 20 pixels are kept off the screen width before it is split, so cells are a little
		// narrower than an even share.
		desired_cell_w = (SCREEN_W - 20) / mColumnsNum;
        // Cell height comes from the width divided by ITEM_W_TO_H, less the share of the spacing
        // per column; e.g. SCREEN_W 720 and 4 columns give width 175, height 218, and SPACE 36
        // takes 27 off to leave 191.
        desired_cell_h = ((int) (((float) desired_cell_w / ITEM_W_TO_H))) - (int) (SPACE * (mColumnsNum - 1) / (mColumnsNum * 1.0));
	}

	/**
	 * On return from another activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK results carry data; the data-reading cases below assume it is not null.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_EDIT_ITEM:
				// Edit existing item
				String image = data.getStringExtra("image");
				String name = data.getStringExtra("name");
				int fr = data.getIntExtra("fgc", 0xFF000000);
				int bg = data.getIntExtra("bgc", 0xFFFFFFFF);
				boolean bboard = data.getBooleanExtra("ifbrd", false);
				boolean say = data.getBooleanExtra("say", false);
				int tsize = data.getIntExtra("size", 100);
				String mapping = data.getStringExtra("mapping");
				try {
					// The item is taken from the editable view, matching positions shown in edit
					// mode.
					BoardItem it = board.getItem(mPosToChange, true);
                    Dbg.i("XEDIT: mapping=" + mapping + "ref:" + it.getmReference());
					String reference;
					boolean hadBoard = it.hasReference();
					// == check if something to change
					if (bboard) {
						// A new mapping replaces the old reference with that package's home board;
						// the same mapping keeps the reference.
						if (hadBoard) { 
								// reference from outer board
								if (mapping!=null && !mapping.equals(it.getmReference())) {
									// map to a package
									reference = DataRouter.getPackagePrefix(mapping) + "home";
									Dbg.i("zmieniono ref na " + reference);
								} else {
									// same mapping as before
									reference = it.getmReference();
									Dbg.i("przepisano ref " + reference);
								}
						} else {
							// no reference before but has one now
							if(mapping!=null) {
								// set to mapping
								reference = DataRouter.getPackagePrefix(mapping) + "home";
								Dbg.i("przemapowano na " + reference);
							} else { // create your own
								// A button that leads to a board without a mapping gets a new user
								// board of its own.
								reference = createNewBoard(name);
								Dbg.i("dodano nowa " + reference);	
							}
						}
					} else {
						// no b ref
						if (hadBoard) {
							// lost your mapping, send it to the trash
							reference = null;
							Dbg.i("Tablica porzucona");
						} else {
							reference = null;
							Dbg.i("nie ma i nie bylo");
						}
					}
					Dbg.i("EDIT: reference=" + reference);
					// Changes are saved right after the put so the overboard on storage matches
					// the screen.
					board.put(mPosToChange, image, name, fr, bg, reference, say, tsize);
					saveOverboard();
					updateContent();
				} catch (Exception e) {
					ExceptionHandler.incident(e);
					Dbg.e(e);
					showErrorDialog("Nie udało się zmienić elementu...");
				}
				break;
			case REQUEST_NEW_ITEM:
				// Create new item
				image = data.getStringExtra("image");
				name = data.getStringExtra("name");
				fr = data.getIntExtra("fgc", 0xFF000000);
				bg = data.getIntExtra("bgc", 0xFFFFFFFF);
				bboard = data.getBooleanExtra("ifbrd", false);
				say = data.getBooleanExtra("say", false);
				mapping = data.getStringExtra("mapping");
				tsize = data.getIntExtra("size", 100);
				String reference = null;
				
				try {
					if (bboard) {
						if(mapping!=null) {
							// map to a package
							reference = DataRouter.getPackagePrefix(mapping) + "home";
							Dbg.i("setting map reference to: " + reference);
						} else {
							reference = createNewBoard(name);
						}
					}
                    Dbg.i("ADD: reference=" + reference);
					// mPosToChange is -1 when the add button was touched, and a position when
					// adding before an item.
					board.add(mPosToChange, image, name, fr, bg, reference, say, tsize);
					saveOverboard();
					updateContent();
				} catch (Exception e) {
					Dbg.e(e);
					ExceptionHandler.incident(e);
					showErrorDialog("Nie udało się dodać elementu...");
				}
				break;
            case RCODE_VERIFY_PIN_FOR_EDIT:
                String newpin = data.getStringExtra("newpin");
                // A cancelled pin pad never gets here; a wrong pin leaves the mode unchanged.
                if(newpin.equals(mSets.getPinForEdit())) {
                    changeMode(MODE_EDIT);
                } else {
                    showErrorDialog("Podano nieprawidłowy PIN!");
                }
                break;
            case RCODE_VERIFY_PIN_FOR_SETTINGS:
                String settingsPin = data.getStringExtra("newpin");
                if(settingsPin.equals(mSets.getPinForSettings())) {
                    openSettings();
                } else {
                    showErrorDialog("Podano nieprawidłowy PIN!");
                }
                break;
            case RCODE_LICENCE: {
                Dbg.i("Licence accepted");
                // save
                preferences.edit().putInt(ACCEPTED_LICENCE, THIS_LICENCE_NO).commit();
            }
                break;
            case RCODE_ACTIVATE: {
                Dbg.i("Activation");
                String dc = data.getStringExtra("devcode");
                // The key is stored only when the returned code equals the code derived for this
                // device.
                if(dc!=null&&dc.equals(devCode)) {
                    preferences.edit().putString(ACCEPTED_KEY, devCode).commit();
                } else {
                    showErrorDialog("Podany klucz jest niprawidłowy!");
                }
            }
                break;
            case RCODE_CHANGE_IMAGE:
                image = data.getStringExtra("path");
                // The remap is keyed by the item's original symbol path.
                String orgPath = getDispItem(mPosToChange).getmSymbolPath();
                String desc = BitmapHelpers.analyzeImage(image);
                // analyzeImage returns null for a usable image and a message otherwise.
                if (desc == null) {
                    try {
                        app.getRemaps().add(orgPath, image );
                    } catch (Exception e) {
                        Dbg.e(e);
                    }
                    updateContent();
                } else {
                    showErrorDialog(desc);
                }
                break;
            case RCODE_CHANGE_IMAGE_TO_PHOTO:
                orgPath = getDispItem(mPosToChange).getmSymbolPath();
                image = CameraProxy.onResult(this, data);
                if(image==null) {
                    showErrorDialog("Nie udało się zrobić zdjęcia");
                } else {
                    try {
                        app.getRemaps().add(orgPath, image);
                    } catch (Exception e) {
                        showErrorDialog("Nie udało się zrobić zdjęcia");
                        Dbg.e(e);
                    }
                }
                updateContent();
                break;
			case RCODE_NEW_IMAGE_DRIVE:
				image = data.getStringExtra("path");
				// Images from disk or camera get no proposed name; package images take their file
				// name.
				newButtonName = null;
				desc = BitmapHelpers.analyzeImage(image);
				if (desc == null) {
					newButtonSymbol = image;
					createNewButton();
				} else {
					showErrorDialog(desc);
				}
				break;
			case RCODE_NEW_IMAGE_PHOTO:
				image = CameraProxy.onResult(this, data);
				newButtonName = null;
				if (image == null) {
					showErrorDialog("Nie udało się zrobić zdjęcia");
				} else {
					newButtonSymbol = image;
					createNewButton();
				}
				break;
			case RCODE_NEW_IMAGE_PKG:
				image = data.getStringExtra("path");
				newButtonSymbol = image;
				String[] parts = newButtonSymbol.split("/");
				// The last path segment becomes the proposed name, e.g. "pkg/cat.png" gives
				// "cat.png", trimmed to "cat" later.
				newButtonName = parts[parts.length-1];
				createNewButton();
				break;
		    default:
                break;
			}
		} else {
		    switch(requestCode) {
		    case RCODE_LICENCE:
                ErrMessage.show(this, "Aby używać aplikacji musisz zaakceptować warunki licencji.");
		        
		        break;
            case RCODE_ACTIVATE:
                ErrMessage.show(this, "Aby używać aplikacji musisz posiadać aktywny klucz.");
                break;
            default:
                break;
		    }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void createNewButton() {
		Intent i = new Intent(this, NewButtonUser.class);
		if(newButtonName != null) {
			// One ".png" or ".jpg" suffix is cut, four characters long.
			if(newButtonName.endsWith(".png"))
				newButtonName = newButtonName.substring(0, newButtonName.length()-4);
			if(newButtonName.endsWith(".jpg"))
				newButtonName = newButtonName.substring(0, newButtonName.length()-4);
			i.putExtra("pname", newButtonName);
		}
		i.putExtra("pimage", newButtonSymbol);
		i.putExtra("pifbrd", newButtonTo);
		// The say flag of the new button carries the add-to-dialog choice.
		i.putExtra("psay", newButtonAddToDialog);
		startActivityForResult(i, REQUEST_NEW_ITEM);
	}

	/**
	 * Saves a board that was modified.
	 * It finds proper connection before it saves - if the board is connected,
	 * the connected file name is used to save the data there.
	 */
	private void saveOverboard() throws IOException {
		try {
			String path = getBoardPath();
			Dbg.d("saveOverboard: path=" + path);
			if (path != null) {
				Dbg.d("this overboard is connected to " + path);
				Connectors cons = app.getCons();
				if (cons.contains(path)) {
					Dbg.d("saveOverboard: connection leads to " + cons.get(path));
					// updating your overboard
					DataRouter.UriPair pair = DataRouter.extract(cons.get(path));
					Dbg.d("saveOverboard: link pkg: " + pair.prefix + ", name=" + pair.name);
					board.overboard().setFileName(pair.name);
				}
			} else {
				Dbg.d("There is no connected package");
			}
			// saving your board with current path
			Dbg.d("saveOverboard: ");
			save(board.overboard());
		} catch (Exception e) {
			Dbg.e(e);
			ExceptionHandler.incident(e);
			// Any failure is reported to callers as an IOException with the original message.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Shows the context menu for adding a new item at given position
	 * @param pos Position of the new item
	 */
	private void addNewItem(int pos) {
		mPosToChange = pos;
		showContextMenu(CNTX_REASON_NEW);
	}

	private void editItem(int pos) {
		Dbg.d("-- EDIT pos: " + pos);
		mPosToChange = pos;
		BoardItem item = getDispItem(mPosToChange);
		Intent i = new Intent(this, NewButtonUser.class);
		i.putExtra("pimage", item.getmSymbolPath());
		i.putExtra("pname", item.getmName());
		i.putExtra("pfgc", (int)item.getmBorderColor());
		i.putExtra("pbgc", (int)item.getmSolidColor());
		i.putExtra("pifbrd", item.hasReference());
		i.putExtra("psay", item.getSay());
		i.putExtra("size", item.getSize());
		// References starting with "$" are user boards and are not offered as a package mapping.
		if (item.hasReference() && !item.getmReference().startsWith(DataRouter.OWNERS_PREFIX)) {
			i.putExtra("mapping", item.getmReference());
		}
		startActivityForResult(i, REQUEST_EDIT_ITEM);
	}

	private void onItemClicked(int pos, boolean longPress) {
		if(!untouchable) {
			Dbg.d("Item " + pos + " clicked");
			if (mode == MODE_EDIT) {
				// edit operating mode
				if (pos < itemsCount) {
					mPosToChange = pos;
					showContextMenu(CNTX_REASON_EDITOR);
				} else if (pos == itemsCount) {
					// +
					addNewItem(-1);
				}
			} else if (mode == MODE_MOVE) {
				// Move here operation
				try {
					// mPosToChange was set when the move was chosen from the context menu.
					moveItem(mPosToChange, pos);
					updateContent();
				} catch (IOException e) {
					Dbg.e(e);
					showErrorLoading();
				}
				// After a move the grid always returns to edit mode, whether the move worked or
				// not.
				changeMode(MODE_EDIT);
				
			} else if (mode == MODE_NORMAL) {
				// play mode
				if(onTouchVibrate) {
					app().vibrate();
				}
				
				// Sound code 1 means speaking the name; higher codes play a sound, and 0 does
				// nothing.
				if (onTouchSound  > 1) {
					app().sound(onTouchSound);
				}
				
				if (pos < itemsCount) {
					// filled place
					BoardItem item = getDispItem(pos);
					if(onTouchSound == 1) {
						showToast("" + item.getmName());
						say(item.getmName());
					}
					// A board link opens after the delay and adds the item to the sentence only
					// when its say flag is set.
					if (item.hasReference()) {
						// is a reference to a table
						delayedGoto(item.getmReference(), item.getmName());
						if(item.getSay()) {
							// add if user wants
							addSymbol(item);
						}
					} else {
						// perform an action
						addSymbol(item);
					}
				} else {
					// 'backspace' operation
					delayedBack(longPress);
				}
			} else {
				throw new IllegalStateException("engine is in unknown state: " + mode);
			}
		}
	}
	
	/**
	 * Makes goto after delay is elapsed (delay from settings).
	 * Untouchable is set until the operation completes.
	 * @param to Table references as path (as in FS..)
	 */
	private void delayedGoto(final String to, final String name) {
		// Touches are ignored until the posted navigation runs, so double taps cannot queue two
		// moves.
		untouchable = true; 
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goTo(to, name);
				untouchable = false;  
			}
		}, delay);
	}
	
	/**
	 * Makes goBack() after delay elapses, or goes to the home board on long press.
	 * Untouchable is set until the operation completes.
	 */
	private void delayedBack(final boolean longPress) {
		untouchable = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (longPress) {
					// The path is cleared before opening home so home is the only board left in
					// it.
					app.clearPath();
					goTo(HOME_BOARD, "Główna");
				} else {
					goBack();
				}
				untouchable = false;
			}
		}, delay);
	}

	/**
	 * Decodes the bitmap from a file path or a data router URI
	 * 
	 * @param imfile
	 *            Path or URI of the image
	 * @return Bitmap
	 */
	private Bitmap getBitmap(final String imfile, int desired_w, int desired_h)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, IOException {

		Bitmap bmp = null;
		// A ":/" marks a router URI, opened twice, once for bounds and once for pixels.
		if(imfile.contains(":/")) { // not a file path but an URI
			bmp = BitmapHelpers.decodeBitmap(
					app.getRouter().getFileStream(imfile), app.getRouter().getFileStream(imfile), desired_w, desired_h);
		} else {
			bmp = BitmapHelpers.decodeBitmap(imfile, desired_w, desired_h);
		}
		return bmp;
	}

	/**
	 * Moves item from source position to destination
	 * 
	 * @param from
	 *            Source position
	 * @param to
	 *            Destination position
	 */
	private void moveItem(int from, int to) throws IOException {
		board.move(from, to);
		updateContent();
	}

    /**
     * Adds the symbol to sentence (smth said/typed)
     * 
     * @param item Item to add
     */
    private void addSymbol(BoardItem item) {
        Dbg.i("adding sentence item");
        app.addToSentence(item);
        Dbg.i("added, update view");
        keyboardDest = addToOutput(item);
        
        swipe();
        // Only text items return a field; the keyboard opens after 300 ms so the view is attached
        // first.
        if(keyboardDest != null && forceKeyboardVisible) {
            Dbg.d("FOCUSING");
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  Dbg.d("Show KB");
                  // A symbol touched or a resume in the meantime has hidden the keyboard.
                  if(keyboardDest == null) return;
                  keyboardDest.requestFocus();
                  keyboardDest.bringToFront();
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.showSoftInput(keyboardDest, InputMethodManager.SHOW_FORCED);
              }
          }, 300);
        }
        Dbg.i("view updated");
    }

    private void backspaceOutput() {
        int len = mOutput.getChildCount();
        // An empty sentence view is left as is.
        if(len!=0) {
            mOutput.removeViewAt(len - 1);
            redrawDialog();
        }
    }

    private void redrawDialog() {
        findViewById(R.id.SPSentence).invalidate();
    }
	
    /**
     * Makes out of the BoardItem of any type a view ready for adding 
     * to sentence area 
     * @param item BoardItem as symbol data
     * @return the editable text field for text items, otherwise null
     */
    private EditText addToOutput(BoardItem item) {
        View v;
        EditText text = null;
		if (item instanceof TextBoardItem) {
		    Dbg.d("addToOutput text");
			v = inflater.inflate(R.layout.sentence_text_item, null);
			Dbg.d("addToOutput text " + v);
			EditText t = (EditText) v.findViewById(R.id.SPBItemTypedText);
			// State saving is off so recreated fields do not restore text over the sentence names.
			t.setSaveEnabled(false);
			t.setHint("Wprowadź tekst");
			t.setTextColor(mDialogTextColor);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDialogTextSize);
			t.setVisibility(View.VISIBLE);
			Dbg.d("addToOutput text t " + t);
			mOutput.addView(v);
			t.setText(item.getmName());
			t.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing writes straight into the item, so the sentence keeps the typed text.
                    item.setmName(s.toString());
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
			text = t;
			t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        Dbg.d("ENTER");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Dbg.d("Hide KB");
                                hideKeyboard();
                            }
                        }, 300);
                        // Toggling focusable drops focus from the field after Enter.
                        t.setFocusable(false);
                        t.setFocusable(true);
                        t.setFocusableInTouchMode(true);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
		} else if (item instanceof BoardItem) {
		    Dbg.d("addToOutput symbol");
			v = inflater.inflate(R.layout.sentence_item, null);
			// Adding a symbol item closes any open text keyboard.
			hideKeyboard();
			v.bringToFront();
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			
			ImageView symbol = (ImageView) v.findViewById(R.id.SPBItemImage);
			TextView nameText = (TextView) v.findViewById(R.id.SPBItemText);
			try {
				mAdapter.displayLater(
						item.getmSymbolPath(), symbol, SENTENCE_ITEM_W,
						SENTENCE_ITEM_H);
			} catch (Exception e) {
				Dbg.e(e);
			}
			nameText.setText(item.getmName());
			nameText.setTextColor(mDialogTextColor);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDialogTextSize);
			symbol.setVisibility(mDialogSymbolMode);
			nameText.setVisibility(mDialogTextMode);
			mOutput.addView(v);
		}
		return text;
	}

	private void hideKeyboard() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if(keyboardDest!=null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(keyboardDest.getWindowToken(), 0);
			keyboardDest = null;
		}
	}

    /**
	 * Updates the current content of sentence view
	 */
	private void updateSentence() {
		Dbg.i("rem views");
		// The view is rebuilt from scratch, so its children always match the stored sentence.
		mOutput.removeAllViews();
		Dbg.i("adding items");
		for (BoardItem item : app.getSentence()) {
			addToOutput(item);
		}
		swipe();
	}

    /**
	 * Scrolls to rightmost item of sentence view
	 */
	private void swipe() {
		mHorizScroll.postDelayed(new Runnable() {
			public void run() {
				mHorizScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}}, 100);
	}

	private void showContextMenu(int contextReason) {
	    // The reason is stored before opening the menu because onCreateContextMenu chooses its
	    // items from it.
	    this.contextReason = contextReason;
		mGrid.showContextMenu();
	}

	/**
	 * The context menu
	 * @see onContextItemClicked
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	    
	    if(contextReason == CNTX_REASON_EDITOR) {
            BoardItem item = getDispItem(mPosToChange);

            Dbg.d("context level 1");
            menu.add(0, CONTEXTM_ADD, 0, "Dodaj przed");
            menu.add(0, CONTEXTM_MOVE, 0, "Przenieś");
            if(item.isVisible()) {
                menu.add(0, CONTEXTM_HIDE, 0, "Ukryj");
            } else {
                menu.add(0, CONTEXTM_HIDE, 0, "Nie ukrywaj");
            }
            
            // Read-only package items cannot be deleted or edited, only re-imaged.
            if (!item.isReadOnly()) {
                menu.add(0, CONTEXTM_DELETE, 0, "Usuń");
                menu.add(0, CONTEXTM_EDIT, 0, "Edytuj");
            } else {
                try {
                    if(app.getRemaps().contains(item.getmSymbolPath())) {
                        menu.add(0, CONTEXTM_IMG_CHANGE_BACK, 0, "Przywróć standardowy symbol");
                    } else {
                        SubMenu mi = menu.addSubMenu(0, CONTEXTM_IMG_CHANGE, 0, "Wstaw własny symbol");
                        mi.add(0, CONTEXTM_IMG_CHANGE_DRIVE, 0, "Symbol z dysku");
                        mi.add(0, CONTEXTM_IMG_CHANGE_PHOTO, 0, "Zrób zdjęcie");
                    }
                    
                } catch (Exception e) {
                    Dbg.e(e);
                }
            }
	    } else if(contextReason == CNTX_REASON_NEW) {
			SubMenu m = menu.addSubMenu(0, CONTEXTM_ADD_BUTTON, 0, "Przycisk");
            m.setHeaderTitle("Symbol...");
			m.add(0, CONTEXTM_SYMBOL_PACKAGE, 0, "z pakietu");
			m.add(0, CONTEXTM_SYMBOL_DRIVE, 0, "z dysku");
            m.add(0, CONTEXTM_SYMBOL_PHOTO, 0, "zrób zdjęcie");

            SubMenu mi = menu.addSubMenu(0, CONTEXTM_ADD_BUTTON_TO, 0, "Przycisk prowadzi do kolejnej tablicy");
            mi.setHeaderTitle("Dodaj do dialogu");
            mi.add(0, CONTEXTM_ADD_BUTTON_ADD_TO_DIALOG, 0, "Tak");
            mi.add(0, CONTEXTM_ADD_BUTTON_DONT_ADD_TO_DIALOG, 0, "Nie");
	    } else if(contextReason == CNTX_REASON_NEW_SYMBOL) {
			menu.setHeaderTitle("Symbol...");
			menu.add(0, CONTEXTM_SYMBOL_PACKAGE, 0, "z pakietu");
			menu.add(0, CONTEXTM_SYMBOL_DRIVE, 0, "z dysku");
            menu.add(0, CONTEXTM_SYMBOL_PHOTO, 0, "zrób zdjęcie");
	    } else {
    		super.onCreateContextMenu(menu, v, menuInfo);
	    }
	}

	/**
	 * The context menu is clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case CONTEXTM_ADD:
			// The follow-up menu is posted 300 ms later so the current menu can close first.
			mGrid.postDelayed(new Runnable() {

				@Override
				public void run() {
					addNewItem(mPosToChange);					
				}
			}, 300);
			break;
		case CONTEXTM_DELETE:
			askToDeleteItem();
			break;
		case CONTEXTM_EDIT:
			editItem(mPosToChange);
			break;
		case CONTEXTM_MOVE:
			changeMode(MODE_MOVE);
			break;
		case CONTEXTM_ADD_BUTTON:
			// Choosing a plain button only sets the flag; the symbol choice comes from its
			// submenu.
			newButtonTo = false;
			break;
		case CONTEXTM_ADD_BUTTON_ADD_TO_DIALOG:
			newButtonTo = true;
			newButtonAddToDialog = true;
			mGrid.postDelayed(new Runnable() {

				@Override
				public void run() {
					showContextMenu(CNTX_REASON_NEW_SYMBOL);		
				}
			}, 300);
			break;
		case CONTEXTM_ADD_BUTTON_DONT_ADD_TO_DIALOG:
			newButtonTo = true;
			newButtonAddToDialog = false;
			mGrid.postDelayed(new Runnable() {

				@Override
				public void run() {
					showContextMenu(CNTX_REASON_NEW_SYMBOL);		
				}
			}, 300);
			break;
		case CONTEXTM_SYMBOL_PACKAGE:
			startActivityForResult(new Intent(this, OpenFileFromPkg.class), RCODE_NEW_IMAGE_PKG);
			break;
		case CONTEXTM_SYMBOL_DRIVE:
			startActivityForResult(new Intent(this, OpenFile.class), RCODE_NEW_IMAGE_DRIVE);
			break;
        case CONTEXTM_SYMBOL_PHOTO:
            CameraProxy.takePicture(this, RCODE_NEW_IMAGE_PHOTO);
			break;
		case CONTEXTM_HIDE:
			hideShowItem(mPosToChange);
			break;
		case CONTEXTM_IMG_CHANGE_DRIVE:
			Dbg.d("im ch drive");
			changeImage(mPosToChange);
			break;
        case CONTEXTM_IMG_CHANGE_PHOTO:
            Dbg.d("im ch drive");
            changeImageToPhoto(mPosToChange);
            break;
		case CONTEXTM_IMG_CHANGE:
			Dbg.d("im ch");
			break;
		case CONTEXTM_IMG_CHANGE_BACK:
			changeImageBack(mPosToChange);
			break;
		case CONTEXTM_NONE:
			showErrorDialog("Podmianę grafik symboli z pakietów MÓWika umożliwia tylko wersja Pro aplikacji.");
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHOULD_DELETE:
			dialog = new AlertDialog.Builder(this)
					.setMessage("Czy na pewno usunąć element?")
					.setTitle("?")
					.setCancelable(true)
					.setPositiveButton("Tak",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The item removed is the one at mPosToChange when Yes is
									// pressed.
									deleteItem(mPosToChange);
								}
							})
					.setNegativeButton("Nie",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setIcon(android.R.drawable.ic_dialog_info).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Activates the dialog allowing user to perform actual deletion of an item
	 */
	private void askToDeleteItem() {
			showDialog(DIALOG_SHOULD_DELETE);
	}

	/**
	 * Hides or shows specified item
	 */
	private void hideShowItem(int pos) {
		try {
			board.showHide(pos);
			updateContent();
		} catch (IOException e) {
			Dbg.e(e);
		}
	}

	/**
	 * Changing an image from disk is available only in the Pro version.
	 */
	private void changeImage(int pos) {
        showErrorDialog("Podmianę grafik symboli z pakietów MÓWika umożliwia tylko wersja Pro aplikacji.");
	}
	
    /**
     * Changing an image to a photo is available only in the Pro version.
     */
    private void changeImageToPhoto(int pos) {
        showErrorDialog("Podmianę grafik symboli z pakietów MÓWika umożliwia tylko wersja Pro aplikacji.");
    }

    private void changeImageBack(int pos) {
        showErrorDialog("Podmianę grafik symboli z pakietów MÓWika umożliwia tylko wersja Pro aplikacji.");
	}

	/**
	 * Deletes an item and saves to FS
	 */
	private void deleteItem(int pos) {
		try {
			board.delete(pos);
			saveOverboard();
			updateContent();
		} catch (IOException e) {
			Dbg.e(e);
			showErrorLoading();
		} catch (InvalidParameterException e) {
			showErrorDialog(e.getMessage());
		}
	}

	/**
	 * On backspace clicked short
	 */
	private void onBackClicked() {
		Dbg.d("Back clicked");
		app.backspaceSentence();
		backspaceOutput();
	}

	/**
	 * On backspace clicked long
	 */
	private boolean onBackLongClicked() {
		Dbg.d("Clear clicked");
		app.clearSentence();
		updateSentence();
		return true;
	}

	public void imageLoadFailed() {
	}
	
	/**
	 * Backgrounds are cached by colors and padding, so equal cells share one drawable.
	 */
	private HashMap<String, LayerDrawable> layersMap = new HashMap<String, LayerDrawable>();
	/**
	 * Fast generation, caching BG id
	 * @param fcolor Border color
	 * @param bcolor Background color
	 */
	public LayerDrawable makeBackground(int fcolor, int bcolor, int padding) {
		StringBuffer sb = new StringBuffer(32);
		// The key joins the numbers without a separator, so different triples can give the same
		// key.
		sb.append(fcolor).append(bcolor).append(padding);
		String id = sb.toString();
		LayerDrawable ld;
		if(layersMap.containsKey(id)) {
			ld = layersMap.get(id);
		} else {
			PaintDrawable frame = new PaintDrawable(fcolor);
			PaintDrawable solid = new PaintDrawable(bcolor);
			frame.setCornerRadius(5.0F);
			frame.setPadding(padding, padding, padding, padding);
			solid.setCornerRadius(5.0F);
			solid.setPadding(2, 2, 2, 2);
			ld = new LayerDrawable(new Drawable[] { frame, solid });
			layersMap.put(id, ld);
		}
		return ld;
	}
	
	/**
	 * Allows for getting different item according to the screen we're at
	 * (edit or view), as they may differ sometimes.
	 * @param position position requested
	 * @return BoardItem at position, from right board (useresd if editing
	 * active) 
	 */
	public BoardItem getDispItem(int position) {
		// Normal mode reads the visible board and the other modes read all items, so positions
		// differ between modes.
		return mode==MODE_NORMAL ? board.getItem(position, false) : board.getItem(position, true);
	}
	
	public class GridAdapter extends LazyAdapter {
		
		public GridAdapter(Context cntx) {
			super(cntx);
		}

		@Override
		public int getCount() {
			int items = 0;
			if (mode == MODE_EDIT) {
				// getCount also refreshes itemsCount, which the click handler and getView rely on.
				itemsCount = board.countAll();
				// +1 added button
				items = itemsCount + 1;
			} else if (mode == MODE_MOVE) {
				itemsCount = board.countAll();
				// only count
				items = itemsCount;
			} else {
				itemsCount = board.count();
				items = itemsCount;
				// A back cell is added only below the top board and when the back button is
				// enabled.
				if(app.getPathLen()>1&&mBackVisible) items++;
			}
			return items;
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.speech_board_item, null);
			}
			
			// Every cell gets the computed height, overriding the inflated layout.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, desired_cell_h);
			v.setLayoutParams(lp);
			RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.SPItem);
			ImageView symbol = (ImageView) v.findViewById(R.id.SPBItemImage);
			TextView text;
			if(mSets.getTextOnTop()) {
				TextView hiddenText = (TextView) v.findViewById(R.id.SPBItemTextDown);
				hiddenText.setVisibility(View.GONE);
				text = (TextView) v.findViewById(R.id.SPBItemTextUp);
				text.setVisibility(View.VISIBLE);
			} else {
				TextView hiddenText = (TextView) v.findViewById(R.id.SPBItemTextUp);
				hiddenText.setVisibility(View.GONE);
				text = (TextView) v.findViewById(R.id.SPBItemTextDown);
				text.setVisibility(View.VISIBLE);
			}
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBoardTextSize);

			// Cells past the items are the add button in edit mode and the back button otherwise.
			if (position >= itemsCount) {
				// draw + or <-
				if (mode == MODE_EDIT) {
					// a +

					symbol.setVisibility(View.VISIBLE);
					symbol.setTag(null);
					symbol.setImageResource(R.drawable.add_big);
					text.setVisibility(View.VISIBLE);
					text.setText("Dodaj");
					text.setTextColor(0xFF000000);
					symbol.setAlpha(0xFF);
					rl.setBackgroundDrawable(makeBackground(
							0xFF000000, 0xFFFFFFFF, 1));
				} else {
					// a '<-'
					symbol.setVisibility(View.VISIBLE);
					symbol.setTag(null);
					symbol.setImageResource(R.drawable.arrow_up);
					symbol.setAlpha(0xFF);
					text.setTextColor(0xFF000000);
					text.setVisibility(View.VISIBLE);
					text.setText("Wróć");
					rl.setBackgroundDrawable(makeBackground(
							0xFF000000, 0xFFFFFFFF, 1));
					symbol.setAlpha(0xFF);
				}
			} else {
				BoardItem item = getDispItem(position);
				symbol.setVisibility(mBoardSymbolMode);
				text.setVisibility(mBoardTextMode);
				// The item size is a percentage of the board font size, e.g. 150 turns 20 px into
				// 30 px.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBoardTextSize * (((float)item.getSize()) / 100.0f));
				int desired_w = desired_cell_w;
				int desired_h = (int) (desired_w * IMAGE_W_TO_H);
				Dbg.i("desired " + desired_w + " " + desired_h);
				displayImage(item.getmSymbolPath(), symbol,
						desired_w, desired_h, true);
				
				if(item.isVisible()) {
					symbol.setAlpha(0xFF);
				} else {
					// Hidden items stay shown at alpha 100 of 255 so they can be unhidden.
					symbol.setAlpha(100);
				}
				
				text.setText(item.getmName());
				text.setTextColor((int)item.getmBorderColor());
								
				int fw = item.hasReference() ? FRAME_WIDTH_IF_REFERENCE
						: FRAME_WIDTH_IF_NO_REFERENCE;
				rl.setBackgroundDrawable(makeBackground(
						0xFF000000, (int)item.getmSolidColor(), fw));
				
				
			}

			// Arranging controls
			if (mode == MODE_EDIT) {
				if (position < itemsCount) {
				    // Read-only items show change image instead of remove.
				    if(getDispItem(position).isReadOnly()) {
				        // this is mapped item, you can move it add items before/after
                        // or change symbol
                        v.findViewById(R.id.SPBItemAdd).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.SPBItemMove).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
                        v.findViewById(R.id.SPBItemChangeImg).setVisibility(View.VISIBLE);
				    } else {
				        // this is user-made item, somehow editable
                        v.findViewById(R.id.SPBItemAdd).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.SPBItemMove).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.SPBItemRemove).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.SPBItemChangeImg).setVisibility(View.GONE);
				    }
				} else {
					v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
					v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
					v.findViewById(R.id.SPBItemMove).setVisibility(View.GONE);
                    v.findViewById(R.id.SPBItemChangeImg).setVisibility(View.GONE);
				}
			} else if (mode == MODE_MOVE) {
				// mark item as movable
				v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemChangeImg).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemMove).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.SPBItemAdd).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemRemove).setVisibility(View.GONE);
				v.findViewById(R.id.SPBItemMove).setVisibility(View.GONE);
                v.findViewById(R.id.SPBItemChangeImg).setVisibility(View.GONE);
			}
			return v;
		}

		@Override
		public String getId() {
			return "spb";
		}

		/**
		 * Displays an image on the given view
		 * @param path Path of the image
		 * @param dest View to display the image on
		 * @param w Desired width
		 * @param h Desired height
		 */
		public void displayLater(String path, ImageView dest, int w, int h) {
			displayImage(path, dest, w, h, true);
		}

		@Override
		public Bitmap makeImage(String path, int width, int height) {
			Bitmap bmp;
			try {
			    Dbg.e("IM -> " + path);
				// Any failure to load gives no image and is reported as an incident.
				bmp = getBitmap(path, width,
						height);
			} catch (Exception e) {
			    Dbg.e(e);
			    ExceptionHandler.incident(e);
				bmp = null;
			}
			return bmp;
		}
	};
}
