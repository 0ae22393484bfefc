/*
 * Edits one tile's caption, image, text and background colours, size step, button-or-board choice
 * and say flag, and returns them to the caller as result extras. onCreate wires the views and
 * fills them from saved instance state if there is any, otherwise from the PARAM_ intent extras.
 * Images arrive from a file picker, a package picker or the camera, and colours from ColorSelect,
 * all through onActivityResult. save checks the form and, when the image lies outside base_path,
 * first copies it there with ImportTask, whose onPostExecute calls save again. The result stays
 * RESULT_CANCELED unless save finishes.
 */
package com.syrafen.spboard.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrafen.common.BitmapHelpers;
import com.syrafen.common.CameraProxy;
import com.syrafen.common.Helpers;
import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class NewButton extends TmfActivity
{
	private static final int DIALOG_SHOULD_IMPORT = 342552362;
	public static final String PARAM_IMAGE = "pimage";
	public static final String PARAM_BOARD = "pifbrd";
	public static final String PARAM_NAME = "pname";
	public static final String PARAM_SIZE = "size";
	public static final String PARAM_PATH = "path";
	public static final String PARAM_FRCOLOR = "pfgc";
	public static final String PARAM_BGCOLOR = "pbgc";
	public static final String PARAM_SAY = "psay";
	
	public static final String RESULT_IMAGE = "image";
	public static final String RESULT_BOARD = "ifbrd";
	public static final String RESULT_NAME = "name";
	public static final String RESULT_FRCOLOR = "fgc";
	public static final String RESULT_BGCOLOR = "bgc";
	public static final String RESULT_SAY = "say";
	public static final String RESULT_SIZE = "size";
	
	/**
	 * Context-menu item ids for the three image sources; onContextItemSelected maps each one to an
	 * activity launch.
	 */
	private static final int IMAGE_FROM_FILE = Menu.FIRST + 1;
	private static final int IMAGE_FROM_PKG = Menu.FIRST + 3;
	private static final int IMAGE_FROM_CAM = Menu.FIRST + 5;
	
	/**
	 * Request codes that tell onActivityResult which launch is replying. Both colour picks start
	 * the same ColorSelect activity and differ only by RCODE_FONT versus RCODE_BUTTON.
	 */
	private static final int RCODE_FONT = 3;
	private static final int RCODE_BUTTON = 5;
	private static final int RCODE_IMAGE = 7;
	private static final int RCODE_IMAGE_PKG = 8;
	private static final int RCODE_IMAGE_CAM = 10;
	
	/**
	 * Size codes read from PARAM_SIZE and returned in RESULT_SIZE, one per size radio; the
	 * fallback SIZE_N equals SIZE_3.
	 */
	private static final int SIZE_1 = 50;
	private static final int SIZE_2 = 75;
	private static final int SIZE_3 = 100;
	private static final int SIZE_4 = 125;
	private static final int SIZE_5 = 150;
	private static final int SIZE_N = 100;
	
	/**
	 * Maps a size code to the factor applied to the board font size for the preview text. For
	 * example, SIZE_4 (125) gives 1.25, so a 40 px board font previews at 50 px.
	 */
	private static final HashMap<Integer,Float> sizeMap = new HashMap<Integer,Float>() {{
		put(SIZE_1,0.5f);
		put(SIZE_2,0.75f);
		put(SIZE_3,1.0f);
		put(SIZE_4,1.25f);
		put(SIZE_5,1.5f);
	}};
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_IMAGE = "image", SAVE_NAME = "name", SAVE_BUTTORBOARD = "radio", 
		SAVE_FRCOLOR = "frcolor", SAVE_BGCOLOR = "bgcolor", SAVE_SIZE = "size", SAVE_SAY = "say";
	
	private AppSettings mSets;
	/**
	 * Folder taken from PARAM_PATH. save copies any image whose path does not start with it into
	 * this folder before returning a result.
	 */
	private String base_path;
	
	ImageView mImage;
	LinearLayout mImgBkg;
	EditText mName;
	TextView mText;
	App app;
	private String basePhotoPath;

	/**
	 * Reapplies the checked size so the preview font follows the user's choice. It ignores
	 * isChecked and reads getSize, so a call for a radio being unchecked still applies whichever
	 * radio is checked.
	 */
	private CompoundButton.OnCheckedChangeListener sizeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
		{
			if(useSizeListener)
			{
				setSize(getSize());
			}
		}
	};
	/**
	 * Cleared by setSize while it checks a radio, so this listener does not call setSize back in
	 * the middle of that change.
	 */
	boolean useSizeListener = true;
	/**
	 * Longest edge, in pixels, that a large local image is scaled down to fit before it is
	 * previewed.
	 */
	final int img_edge_max = 400;
	
	/**
	 * Returns the code of the first checked size radio, trying 1 to 5 in order. If none is checked
	 * it throws rather than falling back to SIZE_N.
	 */
	private int getSize()
	{
		int size = SIZE_N;
		
		if(((RadioButton)findViewById(R.id.NBSize1)).isChecked())
		{
			size = SIZE_1;
		} else if(((RadioButton)findViewById(R.id.NBSize2)).isChecked())
		{
			size = SIZE_2;
		} else if(((RadioButton)findViewById(R.id.NBSize3)).isChecked())
		{
			size = SIZE_3;
		} else if(((RadioButton)findViewById(R.id.NBSize4)).isChecked())
		{
			size = SIZE_4;
		} else if(((RadioButton)findViewById(R.id.NBSize5)).isChecked())
		{
			size = SIZE_5;
		} else throw new IllegalArgumentException("Non of know size radios is checked (?)");
		
		return size;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mSets = AppSettings.getInstance();
		app = (App) getApplication();
		
		setContentView(R.layout.new_button);
		// Set first so any exit other than a completed save reports cancellation.
		setResult(RESULT_CANCELED);
		
		base_path = getIntent().getStringExtra(PARAM_PATH);
		// Folder passed to CameraProxy for new photos, both when taking one and when reading the
		// reply.
		basePhotoPath = new File(base_path,"Zdjecia").getAbsolutePath();
		mImage = (ImageView)findViewById(R.id.NBImage);
		// A plain tap opens the same image-source menu that registerForContextMenu provides for a
		// long press.
		mImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mImage.showContextMenu();
			}});
		registerForContextMenu(mImage);
		
		mImgBkg = ((LinearLayout)findViewById(R.id.NBImgBackground));
		mName = ((EditText)findViewById(R.id.NBName));
		mText = ((TextView)findViewById(R.id.NBText));
		
		// Copies each edit of the name into the preview text; the call after it syncs the starting
		// value.
		mName.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mText.setText(mName.getText().toString());
			}});
		mText.setText(mName.getText().toString());
		
		findViewById(R.id.NBButtonColor).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
			pickButtonColor();
		}});
		
		findViewById(R.id.NBFrameColor).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
			pickFontColor();
		}});
		
		findViewById(R.id.NBButtonSave).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
			save();
		}});
		
		((RadioButton)findViewById(R.id.NBSize1)).setOnCheckedChangeListener(sizeListener);
		((RadioButton)findViewById(R.id.NBSize2)).setOnCheckedChangeListener(sizeListener);
		((RadioButton)findViewById(R.id.NBSize3)).setOnCheckedChangeListener(sizeListener);
		((RadioButton)findViewById(R.id.NBSize4)).setOnCheckedChangeListener(sizeListener);
		((RadioButton)findViewById(R.id.NBSize5)).setOnCheckedChangeListener(sizeListener);
		
		// Saved state takes priority over the intent extras so edits survive recreation. Each
		// value is restored only if its key was saved; otherwise the field initialiser or layout
		// default stays.
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey(SAVE_NAME)) mName.setText(savedInstanceState.getString(SAVE_NAME));
			if(savedInstanceState.containsKey(SAVE_IMAGE)) mImageFile = savedInstanceState.getString(SAVE_IMAGE);
			if(savedInstanceState.containsKey(SAVE_FRCOLOR)) mFrColor = savedInstanceState.getInt(SAVE_FRCOLOR);
			if(savedInstanceState.containsKey(SAVE_SIZE)) setSize(savedInstanceState.getInt(SAVE_SIZE));
			if(savedInstanceState.containsKey(SAVE_BGCOLOR)) mBkgColor = savedInstanceState.getInt(SAVE_BGCOLOR);
			if(savedInstanceState.containsKey(SAVE_BUTTORBOARD))
			{
				// True means the button radio, not the board radio, was checked when the state was
				// saved.
				if(savedInstanceState.getBoolean(SAVE_BUTTORBOARD))
				{
					((RadioButton)findViewById(R.id.NBButton)).setChecked(true);
					((RadioButton)findViewById(R.id.NBBoard)).setChecked(false);
				}
				else
				{
					((RadioButton)findViewById(R.id.NBButton)).setChecked(false);
					((RadioButton)findViewById(R.id.NBBoard)).setChecked(true);
				}
			}
			
			((CheckBox)findViewById(R.id.NBSay)).setChecked(savedInstanceState.getBoolean(SAVE_SAY,true));
		}
		else
		{
			mImageFile = getIntent().getStringExtra(PARAM_IMAGE);
			// Colour defaults come from the field initialisers (black text, white background).
			// They run before onCreate even though they are declared further down.
			mFrColor = getIntent().getIntExtra(PARAM_FRCOLOR, mFrColor);
			mBkgColor = getIntent().getIntExtra(PARAM_BGCOLOR, mBkgColor);
			setSize(getIntent().getIntExtra(PARAM_SIZE, SIZE_N));
			mName.setText(getIntent().getStringExtra(PARAM_NAME));
			((RadioButton)findViewById(R.id.NBBoard)).setChecked(getIntent().getBooleanExtra(PARAM_BOARD, false));
			((CheckBox)findViewById(R.id.NBSay)).setChecked(getIntent().getBooleanExtra(PARAM_SAY,true));
		}
		
		// Applies the colours and image from whichever branch ran; with no image, the preview
		// keeps the layout's default.
		mText.setTextColor(mFrColor);
		mImgBkg.setBackgroundColor(mBkgColor);
		if(mImageFile!=null) setImage(mImageFile);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(0, IMAGE_FROM_PKG, 0, "Symbol z pakietu");
		menu.add(0, IMAGE_FROM_FILE, 0, "Obraz z pliku");
		menu.add(0, IMAGE_FROM_CAM, 0, "Zrób zdjęcie");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Each choice starts an activity whose reply comes back through onActivityResult under its own
	 * request code.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		switch(item.getItemId())
		{
			case IMAGE_FROM_FILE:
				startActivityForResult(new Intent(this,OpenFile.class),RCODE_IMAGE);
				break;
			
			case IMAGE_FROM_PKG:
				startActivityForResult(new Intent(this,OpenFileFromPkg.class),RCODE_IMAGE_PKG);
				break;
			
			case IMAGE_FROM_CAM:
				CameraProxy.takePicture(this, basePhotoPath, RCODE_IMAGE_CAM);
				break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Checks the radio for a size code, then scales the preview font by that code's factor. An
	 * unknown code checks the SIZE_3 radio and uses factor 1.0, so 60 behaves like 100.
	 */
	protected void setSize(int size)
	{
		Dbg.i("set size called with "+size);
		
		useSizeListener = false;
		switch(size)
		{
		case SIZE_1:
			((RadioButton)findViewById(R.id.NBSize1)).setChecked(true);
			break;
		case SIZE_2:
			((RadioButton)findViewById(R.id.NBSize2)).setChecked(true);
			break;
			
		default:
		case SIZE_3:
			((RadioButton)findViewById(R.id.NBSize3)).setChecked(true);
			break;
			
		case SIZE_4:
			((RadioButton)findViewById(R.id.NBSize4)).setChecked(true);
			break;
			
		case SIZE_5:
			((RadioButton)findViewById(R.id.NBSize5)).setChecked(true);
			break;
		}
		useSizeListener = true;
		
		float ratio = sizeMap.containsKey(size) ? sizeMap.get(size) : 1.0f;
		float tsize = mSets.getBoardFontSize() * ratio;
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
	}

	/**
	 * Paths containing ":/" are read as streams through the data router, any other path as a local
	 * file. On any exception mImageFile becomes null, so save will ask for an image again.
	 */
	private void setImage(String path)
	{
		try
		{
			if(path.contains(":/"))
			{
				InputStream in = app.getRouter().getFileStream(path);
				try
				{
					mImage.setImageDrawable(new BitmapDrawable(in));
				}
				finally
				{
					Helpers.closeStream(in);
				}
			}
			else
			{
				BitmapFactory.Options opts = BitmapHelpers.getBitmapOptions(path);
				
				int org_pxs = opts.outWidth * opts.outHeight;
				
				Dbg.d("image size is "+opts.outWidth+"x"+opts.outHeight);
				
				// Images up to 400 x 400 = 160000 pixels load unchanged; larger ones are decoded
				// scaled to fit img_edge_max per edge. For example, a 1600 x 1200 photo (1920000
				// pixels) is scaled.
				if(org_pxs <= 400 * 400)
				{
					Dbg.d("Scale will not be performed, it has to few pixels");
					mImage.setImageURI(Uri.parse(path));
					mImageFile = path;
				}
				else
				{
					Bitmap bmp = BitmapHelpers.decodeAndScaleBitmap(path, opts.outWidth, opts.outHeight, img_edge_max, img_edge_max);
					Dbg.d("Scaling performed. dest size: "+bmp.getWidth()+"x"+bmp.getHeight());
					mImage.setImageBitmap(bmp);
					mImageFile = path;
				}
			}
			mImageFile = path;
		}
		catch(Exception e)
		{
			mImageFile = null;
			showToastLong("Nie można użyć tej grafiki");
		}
	}
	
	private String mImageFile = null;
	private int mBkgColor = 0xFFFFFFFF, mFrColor = 0xFF000000;
	
	/**
	 * Saves the whole form so onCreate can rebuild it; name and image are stored only when set, so
	 * otherwise a restore leaves them at their defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if(mName.getText().length()>0) savedInstanceState.putString(SAVE_NAME, mName.getText().toString());
		savedInstanceState.putInt(SAVE_FRCOLOR, mFrColor);
		savedInstanceState.putInt(SAVE_BGCOLOR, mBkgColor);
		if(mImageFile!=null) savedInstanceState.putString(SAVE_IMAGE, mImageFile);
		
		savedInstanceState.putBoolean(SAVE_BUTTORBOARD, ((RadioButton)findViewById(R.id.NBButton)).isChecked());
		savedInstanceState.putBoolean(SAVE_SAY, ((CheckBox)findViewById(R.id.NBSay)).isChecked());
		savedInstanceState.putInt(SAVE_SIZE, getSize());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Requires a non-empty name and a chosen image; each failure shows a warning and returns. A
	 * path outside base_path starts an import and returns without setting any result.
	 */
	protected void save()
	{
		if(mName.getText().length()==0)
		{
			showWarningDialog("Nazwa nie może byc pusta");
			return;
		}
		
		if(mImageFile==null)
		{
			showWarningDialog("Należy wybrać obrazek");
			return;
		}
		
		
		Dbg.d("image path: "+mImageFile);
		Dbg.d("base path: "+base_path);
		
		if(!mImageFile.startsWith(base_path)) 
		{
			importGraphics();
			return;
		}
		
		// Result keys differ from the PARAM_ input keys, so a caller that reopens this editor must
		// map each value across.
		Intent i = new Intent();
		i.putExtra(RESULT_IMAGE, mImageFile);
		i.putExtra(RESULT_FRCOLOR, mFrColor);
		i.putExtra(RESULT_BGCOLOR, mBkgColor);
		i.putExtra(RESULT_NAME, mName.getText().toString());
		i.putExtra(RESULT_BOARD, ((RadioButton)findViewById(R.id.NBBoard)).isChecked());
		i.putExtra(RESULT_SAY, ((CheckBox)findViewById(R.id.NBSay)).isChecked());
		i.putExtra(RESULT_SIZE, getSize());
		
		setResult(RESULT_OK, i);
		finish();
	}
	
	protected void pickFontColor()
	{
		startActivityForResult(new Intent(this,ColorSelect.class),RCODE_FONT);
	}
	
	protected void pickButtonColor()
	{
		startActivityForResult(new Intent(this,ColorSelect.class),RCODE_BUTTON);
	}
	

	/**
	 * Only RESULT_OK replies are handled; a cancelled pick leaves the form as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode==RESULT_OK)
		{
			switch(requestCode)
			{
				case RCODE_FONT:
				{
					// A missing "result" extra yields opaque white.
					int color = data.getIntExtra("result",Color.WHITE);
					Dbg.i("setting font color to "+Integer.toHexString(color));
					mFrColor = color;
					mText.setTextColor(mFrColor);
				} break;
				
				case RCODE_BUTTON:
				{
					int color = data.getIntExtra("result",Color.WHITE);
					Dbg.i("setting button color to "+Integer.toHexString(color));
					mBkgColor = color;
					mImgBkg.setBackgroundColor(mBkgColor);
				} break;
				
				case RCODE_IMAGE:
				{
					String path = data.getStringExtra("path");
					Dbg.d("File returned = "+path);
					setImage(path);
					// An empty name is filled from the file name up to its first dot, so
					// cat.small.png gives cat.
					if(mName.getText().length()==0)
					{
						String name = new File(path).getName().replaceAll("\\..*$","");
						mName.setText(name);
					}
				} break;
				
				// Same handling as RCODE_IMAGE, for a symbol picked from a package.
				case RCODE_IMAGE_PKG:
				{
					String path = data.getStringExtra("path");
					Dbg.d("File returned = "+path);
					setImage(path);
					if(mName.getText().length()==0)
					{
						String name = new File(path).getName().replaceAll("\\..*$","");
						mName.setText(name);
					}
				} break;
				
				// CameraProxy turns the reply into a photo path under basePhotoPath. Unlike the
				// pickers, this branch leaves an empty name empty.
				case RCODE_IMAGE_CAM:
				{
					String path = CameraProxy.onResult(this, data, basePhotoPath);
					Dbg.d("result is "+path);
					if(path==null)
						showErrorDialog("Przepraszmy, nie udało się zrobić zdjęcia.");
					else
						setImage(path);
				} break;
				
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		 
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			// Asks whether to import an image from outside the package; Yes runs the same import
			// that save starts directly.
			case DIALOG_SHOULD_IMPORT:
			{
				dialog = new AlertDialog.Builder(this) .setMessage("Grafika nie pochodzi z tworzonego pakietu, czy chcesz ją importować?")
				.setTitle(getString(R.string.dialog_common_info_title)) .setCancelable(true)
				.setPositiveButton("Tak", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
					importGraphics();
				}}) .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
					}
				}) .setIcon(android.R.drawable.ic_dialog_alert) .create();
			} break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	protected void importGraphics()
	{
		new ImportTask().execute();
	}
	
	/**
	 * Copies mImageFile into base_path on a background thread while a waiting dialog is shown,
	 * then hands the copy's path back to save.
	 */
	protected class ImportTask extends AsyncTask<Context, Integer, String>
	{
		@Override
		protected String doInBackground(Context... params) 
		{
			// Each copy gets a new name from the current time in milliseconds and a .png suffix
			// whatever the source format; mkdirs creates the folder if it is missing.
			String destFolder = base_path +"/importowane";
			File folder = new File(destFolder);
			folder.mkdirs();
			
			File destFile = new File(folder,"file_"+System.currentTimeMillis()+".png");
			
			FileOutputStream out = null;
			InputStream in = null;
			
			try
			{
				out = new FileOutputStream(destFile);
				// Chooses the source the same way setImage does: a router stream for ":/" paths, a
				// local file otherwise.
				if(mImageFile.contains(":/"))
				{
					in = app.getRouter().getFileStream(mImageFile);
				} else {
					in = new FileInputStream(mImageFile);
				}
				Helpers.rewriteStream(in, out);
				
				return destFile.getAbsolutePath(); //success
			}
			catch(Exception e)
			{
				Dbg.e(e);
				ExceptionHandler.incident(e);
				// A null result tells onPostExecute that the copy failed, so it shows the error
				// dialog.
				return null;
			}
			finally
			{
				// Runs on success and failure alike, so the destination stream is closed even when
				// the source could not be opened.
				Helpers.closeStream(out);
				Helpers.closeStream(in);
			}
		}
		
		@Override
		protected void onPreExecute() 
		{
			showWaitingDialog("Proszę czekać...");
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				// A failed copy takes the error dialog below and keeps the chosen image; on success
				// save runs again with a path inside base_path, so no second import starts.
				if(result == null) throw new IOException("Import failed");
				// The task has finished here, so get() returns the same value as result.
				mImageFile = get();
				save();
			}
			catch(Exception e)
			{
				Dbg.e(e);
				ExceptionHandler.incident(e);
				showErrorDialog("Przepraszamy, nie udało się importować tej grafiki.");
			}
			// Runs after either outcome, so the waiting dialog from onPreExecute is closed.
			removeWaitingDialog();
		}
	}
}
