/*
 * Activity where the user builds or edits one button: a name, an image, text and background
 * colors, a size, a say flag, and whether it is a plain button or leads to a board with an
 * optional package mapping. Initial values come from the saved instance state when there is one,
 * otherwise from the launching intent's PARAM_ extras, and the preview label, image and background
 * then follow each change. Image, color and mapping choices are handed to other activities through
 * startActivityForResult and come back in onActivityResult, keyed by the RCODE_ request codes.
 * save() requires a name and an image, then returns every value as RESULT_ extras with RESULT_OK;
 * any other exit leaves RESULT_CANCELED.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.common.CameraProxy;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class NewButtonUser extends TmfActivity {

	/**
	 * Sizes are percentages of the board font size, and these values travel in the PARAM_SIZE and
	 * RESULT_SIZE extras and the saved state.
	 */
	private static final int SIZE_1 = 50;
	private static final int SIZE_2 = 75;
	private static final int SIZE_3 = 100;
	private static final int SIZE_4 = 125;
	private static final int SIZE_5 = 150;
	/**
	 * Default size; setSize also falls back to the SIZE_3 radio for any value not listed here.
	 */
	private static final int SIZE_N = SIZE_3;

	/**
	 * Maps each size percentage to the factor applied to the board font size in setSize. It is
	 * built as an anonymous subclass, which is why it declares a serialVersionUID.
	 */
	private static final HashMap<Integer, Float> sizeMap = new HashMap<Integer, Float>() {
		private static final long serialVersionUID = 4246218732844679174L;
		{
			put(SIZE_1, 0.5f);
			put(SIZE_2, 0.75f);
			put(SIZE_3, 1f);
			put(SIZE_4, 1.25f);
			put(SIZE_5, 1.5f);
		}
	};

	/**
	 * Edge bound for the scaled decode in setDriveImage; the 160000-pixel threshold there equals
	 * 400 x 400.
	 */
	final int img_edge_max = 400;
	ImageView mImage;
	LinearLayout mImgBkg;
	EditText mName;
	TextView mText;
	private AppSettings mSets;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * answers apart.
	 */
	private static final int RCODE_FONT = 3;
	private static final int RCODE_BUTTON = 5;
	private static final int RCODE_IMAGE = 7;
	private static final int RCODE_IMAGE_PKG = 8;
	private static final int RCODE_MAP = 9;
	private static final int RCODE_IMAGE_CAM = 10;

	/**
	 * Context menu item ids, matched in onContextItemSelected; they are separate from the request
	 * codes.
	 */
	private static final int IMAGE_FROM_FILE = 2;
	private static final int IMAGE_FROM_PKG = 4;
	private static final int IMAGE_FROM_CAM = 6;

	/**
	 * Extra keys read from the launching intent when there is no saved state.
	 */
	public static final String PARAM_IMAGE = "pimage";
	public static final String PARAM_FRCOLOR = "pfgc";
	public static final String PARAM_BGCOLOR = "pbgc";
	public static final String PARAM_NAME = "pname";
	public static final String PARAM_SIZE = "size";
	public static final String PARAM_BOARD = "pifbrd";
	public static final String PARAM_SAY = "psay";
	public static final String PARAM_MAPPING = "mapping";

	/**
	 * Extra keys of the intent returned by save().
	 */
	public static final String RESULT_IMAGE = "image";
	public static final String RESULT_FRCOLOR = "fgc";
	public static final String RESULT_BGCOLOR = "bgc";
	public static final String RESULT_NAME = "name";
	public static final String RESULT_SIZE = "size";
	public static final String RESULT_BOARD = "ifbrd";
	public static final String RESULT_SAY = "say";
	public static final String RESULT_MAPPING = "mapping";

	/**
	 * Bundle keys for onSaveInstanceState and the restore branch of onCreate.
	 */
	private static final String SAVE_NAME = "name";
	private static final String SAVE_IMAGE = "image";
	private static final String SAVE_FRCOLOR = "frcolor";
	private static final String SAVE_BGCOLOR = "bgcolor";
	private static final String SAVE_SAY = "say";
	private static final String SAVE_SIZE = "size";
	private static final String SAVE_BUTTORBOARD = "radio";
	private static final String SAVE_MAPTO = "mapTo";

	/**
	 * Null means no usable image is chosen, and save() refuses to finish; setImage sets it only
	 * after a load succeeds.
	 */
	private String mImageFile = null;
	private int mBkgColor = Color.WHITE;
	private int mFrColor = Color.BLACK;
	private Button mapButton;
	private TextView mapText;
	/**
	 * Null means no package mapping; setMapping chooses the label text from this.
	 */
	private String mapTo = null;
	
	/**
	 * Checks the five size radios in order and returns the first checked one's size. It throws
	 * IllegalArgumentException if none is checked, and onSaveInstanceState, save and sizeListener
	 * all rely on it.
	 */
	private int getSize() {
		int size;
		if (((RadioButton) findViewById(R.id.NBSize1)).isChecked()) {
			size = SIZE_1;
		} else if (((RadioButton) findViewById(R.id.NBSize2)).isChecked()) {
			size = SIZE_2;
		} else if (((RadioButton) findViewById(R.id.NBSize3)).isChecked()) {
			size = SIZE_3;
		} else if (((RadioButton) findViewById(R.id.NBSize4)).isChecked()) {
			size = SIZE_4;
		} else if (((RadioButton) findViewById(R.id.NBSize5)).isChecked()) {
			size = SIZE_5;
		} else {
			throw new IllegalArgumentException("Non of know size radios is checked (?)");
		}
		return size;
	}

	/**
	 * Registered only on the NBBoard radio, so it fires when that radio becomes checked and again
	 * when it is unchecked.
	 */
	private CompoundButton.OnCheckedChangeListener boardChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			setMapEnabled(checked);
			
			if(checked) {
				findViewById(R.id.NBMapBoardDetails).setVisibility(View.VISIBLE);
				findViewById(R.id.NBMapToText).setVisibility(View.VISIBLE);
				final ScrollView sv = (ScrollView)findViewById(R.id.NBScroller);
				// Delayed so the views just made visible are laid out before scrolling to the
				// bottom shows them.
				sv.postDelayed(new Runnable() {
					@Override
					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
			} else {
				findViewById(R.id.NBMapBoardDetails).setVisibility(View.GONE);
				findViewById(R.id.NBMapToText).setVisibility(View.GONE);
			}

		}
	};

	private CompoundButton.OnCheckedChangeListener sizeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// setSize(getSize()) rescales the preview text to whichever radio is now checked.
			if (useSizeListener)
				setSize(getSize());
		}
	};

	// cleared while setSize() checks a radio itself, so the listener does not re-enter it
	boolean useSizeListener = true;

	/**
	 * Listeners are attached before values are restored, so the setChecked and setText calls below
	 * also run the board listener and the name watcher, while setSize blocks the size listener
	 * itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, which fails once the window content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mSets = AppSettings.getInstance();

		setContentView(R.layout.new_button_user);

		// Default answer, so back or any exit other than save() reports a cancel.
		setResult(RESULT_CANCELED);

		mImage = (ImageView) findViewById(R.id.NBImage);
		mapButton = (Button)findViewById(R.id.NBMapBoard);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNewMapping();
			}
		});
		mapText = (TextView)findViewById(R.id.NBMapToText);
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mImage.showContextMenu();
			}
		});
		registerForContextMenu(mImage);
		mImgBkg = (LinearLayout) findViewById(R.id.NBImgBackground);
		mName = (EditText) findViewById(R.id.NBName);
		mText = (TextView) findViewById(R.id.NBText);

		mName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mText.setText(mName.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		((RadioButton) findViewById(R.id.NBBoard)).setOnCheckedChangeListener(boardChangeListener);
		
		// Initial sync; later mName.setText calls reach the preview through the watcher above.
		mText.setText(mName.getText().toString());
		findViewById(R.id.NBButtonColor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickButtonColor();
			}
		});
		findViewById(R.id.NBFrameColor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFontColor();
			}
		});
		findViewById(R.id.NBButtonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((RadioButton) findViewById(R.id.NBSize1)).setOnCheckedChangeListener(sizeListener);
		((RadioButton) findViewById(R.id.NBSize2)).setOnCheckedChangeListener(sizeListener);
		((RadioButton) findViewById(R.id.NBSize3)).setOnCheckedChangeListener(sizeListener);
		((RadioButton) findViewById(R.id.NBSize4)).setOnCheckedChangeListener(sizeListener);
		((RadioButton) findViewById(R.id.NBSize5)).setOnCheckedChangeListener(sizeListener);
		
		// Saved state wins over the intent, so a rotation keeps the user's edits rather than the
		// original extras.
		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVE_NAME)) 
				mName.setText(savedInstanceState.getString(SAVE_NAME));
			if (savedInstanceState.containsKey(SAVE_IMAGE)) 
				mImageFile = savedInstanceState.getString(SAVE_IMAGE);
			if (savedInstanceState.containsKey(SAVE_FRCOLOR)) 
				mFrColor = savedInstanceState.getInt(SAVE_FRCOLOR);
			if (savedInstanceState.containsKey(SAVE_SIZE)) 
				setSize(savedInstanceState.getInt(SAVE_SIZE));
			if (savedInstanceState.containsKey(SAVE_BGCOLOR)) 
				mBkgColor = savedInstanceState.getInt(SAVE_BGCOLOR);
			if (savedInstanceState.containsKey(SAVE_BUTTORBOARD)) { 
				// The bundle stores whether NBButton is checked, so false restores the board
				// choice.
				if (savedInstanceState.getBoolean(SAVE_BUTTORBOARD)) {
					((RadioButton) findViewById(R.id.NBButton)).setChecked(true);
					((RadioButton) findViewById(R.id.NBBoard)).setChecked(false);
				} else {
					((RadioButton) findViewById(R.id.NBButton)).setChecked(false);
					((RadioButton) findViewById(R.id.NBBoard)).setChecked(true);
				}
			}
			if(savedInstanceState.containsKey(SAVE_MAPTO))
				mapTo = savedInstanceState.getString(SAVE_MAPTO);
			((CheckBox) findViewById(R.id.NBSay)).setChecked(savedInstanceState.getBoolean(SAVE_SAY, true));
		} else {
		
			// May be null when the caller passes no image; the image is then loaded only if one is
			// picked later.
			mImageFile = getIntent().getStringExtra(PARAM_IMAGE);
			if (getIntent().hasExtra(PARAM_FRCOLOR))
				mFrColor = getIntent().getIntExtra(PARAM_FRCOLOR, mFrColor);
			if (getIntent().hasExtra(PARAM_BGCOLOR))
				mBkgColor = getIntent().getIntExtra(PARAM_BGCOLOR, mBkgColor);
			if (getIntent().hasExtra(PARAM_SIZE))
				setSize(getIntent().getIntExtra(PARAM_SIZE, SIZE_N));
			if (getIntent().hasExtra(PARAM_NAME))
				mName.setText(getIntent().getStringExtra(PARAM_NAME));
			((RadioButton) findViewById(R.id.NBBoard)).setChecked(getIntent().getBooleanExtra(PARAM_BOARD, false));
			((CheckBox) findViewById(R.id.NBSay)).setChecked(getIntent().getBooleanExtra(PARAM_SAY, true));
			mapTo = getIntent().getStringExtra(PARAM_MAPPING);
		}
		
		// Colors are only stored in fields by both branches above and applied to the preview here.
		mText.setTextColor(mFrColor);
		mImgBkg.setBackgroundColor(mBkgColor);

		// setImage turns mImageFile back to null if the file cannot be loaded.
		if (mImageFile != null) {
			setImage(mImageFile);
		}
		// Follows the board radio as restored or set from the intent, as its listener does.
		setMapEnabled(((RadioButton) findViewById(R.id.NBBoard)).isChecked());
	}

	/**
	 * The chosen name comes back in onActivityResult under RCODE_MAP.
	 */
	protected void setNewMapping() {
		startActivityForResult(new Intent(this, MapPackageName.class), RCODE_MAP);
	}
	
	/**
	 * Besides the button and label state, it calls setMapping(mapTo) to refresh the label text for
	 * the current mapping without changing it.
	 */
	private void setMapEnabled(boolean ena) {
		mapButton.setEnabled(ena);
		mapText.setVisibility(ena ? View.VISIBLE : View.GONE);
		setMapping(mapTo);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, IMAGE_FROM_PKG, Menu.NONE, "Symbol z pakietu");
		menu.add(Menu.NONE, IMAGE_FROM_FILE, Menu.NONE, "Obraz z pliku");
		menu.add(Menu.NONE, IMAGE_FROM_CAM, Menu.NONE, "Zr\u00f3b zdj\u0119cie");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case IMAGE_FROM_FILE:
			startActivityForResult(new Intent(this, OpenFile.class), RCODE_IMAGE);
			break;
		case IMAGE_FROM_PKG:
			startActivityForResult(new Intent(this, OpenFileFromPkg.class), RCODE_IMAGE_PKG);
			break;
		case IMAGE_FROM_CAM:
			// The camera result is decoded by CameraProxy.onResult under RCODE_IMAGE_CAM.
			CameraProxy.takePicture(this, RCODE_IMAGE_CAM);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks the radio for size and scales the preview text. Any value other than 50, 75, 125 or
	 * 150 checks the 100 radio, and the listener is switched off around the check so it does not
	 * call back into this method.
	 */
	protected void setSize(int size) {
		Dbg.i("set size called with " + size);

		useSizeListener = false;
		switch (size) {
		case SIZE_1:
			((RadioButton) findViewById(R.id.NBSize1)).setChecked(true);
			break;
		case SIZE_2:
			((RadioButton) findViewById(R.id.NBSize2)).setChecked(true);
			break;
		case SIZE_4:
			((RadioButton) findViewById(R.id.NBSize4)).setChecked(true);
			break;
		case SIZE_5:
			((RadioButton) findViewById(R.id.NBSize5)).setChecked(true);
			break;
		case SIZE_3:
		default:
			((RadioButton) findViewById(R.id.NBSize3)).setChecked(true);
			break;
		}
		useSizeListener = true;

		// Zoom comes from the passed value, not from the radio: 125 gives 1.25, so a 40 px board
		// font becomes 50 px; an unlisted value such as 60 gives 1 and matches the 100 radio.
		float zoom = sizeMap.containsKey(size) ? sizeMap.get(size) : 1f;

		float textSize = mSets.getBoardFontSize() * zoom;
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Any exception, including a null path, clears mImageFile and shows a toast instead of
	 * propagating.
	 */
	private void setImage(String imfile) {
		try {
			// Paths containing ":/" are opened through the app router's file stream; all others
			// are read as files on the device.
			if (imfile.contains(":/")) {
				InputStream in = app().getRouter().getFileStream(imfile);
				try {
					mImage.setImageDrawable(new BitmapDrawable(in));
				} finally {
					// Closed in finally so the stream is released even if decoding throws.
					Helpers.closeStream(in);
				}
			} else {
				setDriveImage(imfile);
			}
			mImageFile = imfile;
		} catch (Exception e) {
			mImageFile = null;
			showToastLong("Nie mo\u017cna u\u017cy\u0107 tej grafiki");
		}
	}

	private void setDriveImage(String path) {
		BitmapFactory.Options opts = BitmapHelpers.getBitmapOptions(path);

		// Only bounds are read, so the pixel count is known before decoding: 400x400 gives 160000
		// and is shown as is, while 800x600 gives 480000 and is scaled to fit 400 x 400.
		int org_pxs = opts.outWidth * opts.outHeight;
		Dbg.d("image size is " + opts.outWidth + "x" + opts.outHeight);

		if (org_pxs <= 160000) {
			Dbg.d("Scale will not be performed, it has to few pixels");
			mImage.setImageURI(Uri.parse(path));
			mImageFile = path;
		} else {
			Bitmap bmp = BitmapHelpers.decodeAndScaleBitmap(path, opts.outWidth, opts.outHeight, img_edge_max, img_edge_max);
			Dbg.d("Scaling performed. dest size: " + bmp.getWidth() + "x" + bmp.getHeight());
			mImage.setImageBitmap(bmp);
			mImageFile = path;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// An empty name is not saved, so the restore leaves the field as the layout created it.
		if (mName.getText().length() > 0)
			savedInstanceState.putString(SAVE_NAME, mName.getText().toString());
		savedInstanceState.putInt(SAVE_FRCOLOR, mFrColor);
		savedInstanceState.putInt(SAVE_BGCOLOR, mBkgColor);
		if (mImageFile != null) {
			savedInstanceState.putString(SAVE_IMAGE, mImageFile);
		}
		savedInstanceState.putBoolean(SAVE_BUTTORBOARD, ((RadioButton) findViewById(R.id.NBButton)).isChecked());
		savedInstanceState.putBoolean(SAVE_SAY, ((CheckBox) findViewById(R.id.NBSay)).isChecked());
		// getSize throws if no size radio is checked.
		savedInstanceState.putInt(SAVE_SIZE, getSize());
		// A null mapTo is stored too, so the key exists and the restore sets mapTo back to null.
		savedInstanceState.putString(SAVE_MAPTO, mapTo);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void save() {
		// Name is checked before image, so only the first missing item is reported.
		if (mName.getText().length() == 0) {
			showWarningDialog("Nazwa nie mo\u017ce by\u0107 pusta");
		} else if (mImageFile == null) {
			showWarningDialog("Nale\u017cy wybra\u0107 obrazek");
		} else {
			Intent i = new Intent();
			i.putExtra(RESULT_IMAGE, mImageFile);
			i.putExtra(RESULT_FRCOLOR, mFrColor);
			i.putExtra(RESULT_BGCOLOR, mBkgColor);
			i.putExtra(RESULT_NAME, mName.getText().toString());
			i.putExtra(RESULT_BOARD, ((RadioButton) findViewById(R.id.NBBoard)).isChecked());
			i.putExtra(RESULT_SAY, ((CheckBox) findViewById(R.id.NBSay)).isChecked());
			i.putExtra(RESULT_SIZE, getSize());
			i.putExtra(RESULT_MAPPING, mapTo);

			// The result is set before finish so the caller receives it.
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Font and button colors share ColorSelect; only the request code tells onActivityResult which
	 * color to set.
	 */
	protected void pickFontColor() {
		startActivityForResult(new Intent(this, ColorSelect.class), RCODE_FONT);
	}

	protected void pickButtonColor() {
		startActivityForResult(new Intent(this, ColorSelect.class), RCODE_BUTTON);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed answers are ignored and leave the current values unchanged.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case RCODE_FONT: {
				// ColorSelect returns its color under "result"; white is used if the extra is
				// absent.
				int color = data.getIntExtra("result", Color.WHITE);
				Dbg.i("setting font color to " + Integer.toHexString(color));
				mFrColor = color;
				mText.setTextColor(mFrColor);
			}
				break;
			case RCODE_BUTTON: {
				int color = data.getIntExtra("result", Color.WHITE);
				Dbg.i("setting button color to " + Integer.toHexString(color));
				mBkgColor = color;
				mImgBkg.setBackgroundColor(color);
			}
				break;
			case RCODE_IMAGE: {
				String path = data.getStringExtra("path");
				Dbg.d("File returned = " + path);
				// A null description means the file is usable; otherwise the description is shown
				// as an error and the image is left unchanged.
				String description = BitmapHelpers.analyzeImage(path);
				if (description == null) {
					setImage(path);
					if (mName.getText().length() == 0) {
						// The name is filled only if the field is empty, dropping everything from
						// the first dot: "cat.small.png" becomes "cat".
						String name = new File(path).getName().replaceAll("\\..*$", "");
						mName.setText(name);
					}
				} else {
					showErrorDialog(description);
				}
			}
				break;
			case RCODE_IMAGE_CAM: {
				// CameraProxy returns null when no photo was produced, which shows the error
				// dialog.
				String path = CameraProxy.onResult(this, data);
				Dbg.d("result is " + path);
				if (path != null) {
					setImage(path);
				} else {
					showErrorDialog("Przepraszmy, nie uda\u0142o si\u0119 zrobi\u0107 zdj\u0119cia.");
				}
			}
				break;
			case RCODE_IMAGE_PKG: {
				// Package images skip the analyzeImage check that file images get.
				String path = data.getStringExtra("path");
				Dbg.d("File returned = " + path);
				setImage(path);
				if (mName.getText().length() == 0) {
					String name = new File(path).getName().replaceAll("\\..*$", "");
					mName.setText(name);
				}
			}
				break;
			case RCODE_MAP:
				// A missing "name" extra gives null and switches the label back to the no-mapping
				// text.
				setMapping(data.getStringExtra("name"));
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
	}

	/**
	 * Every mapping change goes through here so the field and the label text stay in step.
	 */
	private void setMapping(String map) {
		mapTo = map;
		if(mapTo != null) {
			mapText.setText("Przycisk prowadzi do pakietu: " + mapTo);
		} else {
			mapText.setText("Przycisk prowadzi do tablicy w\u0142asnej");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
