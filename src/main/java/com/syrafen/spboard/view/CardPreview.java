/*
 * Shows one card from the shared Pack full-screen; the card is chosen by an int that show() puts
 * in the intent. load() fills in the description and image from the Pack and makes the card area
 * share the image. share() copies the card's asset bitmap to a fixed file on external storage and
 * offers that file to other apps through an ACTION_SEND chooser. onCreate must set mPack before
 * calling load(), because both load() and share() read it.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.Helpers;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.common.Pack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardPreview extends TmfActivity {

	private static final String CARD = "card";

	public static void show(Context cntx, int card) {
		Intent i = new Intent(cntx, CardPreview.class);
		i.putExtra(CARD, card);
		cntx.startActivity(i);
	}

	private int mLoaded;

	private void load(int id) {
		mLoaded = id;
		ImageView image = (ImageView) findViewById(R.id.CardImage);
		TextView text = (TextView) findViewById(R.id.CardDescription);
		// The description and the image load in separate try blocks, so a failure in one still
		// lets the other appear.
		try {
			Dbg.d(mPack.getDescription(id));
			text.setText(mPack.getDescription(id));
		} catch (Exception e) {
			Dbg.e(e);
		}
		try {
			image.setImageDrawable(BitmapDrawable.createFromStream(mPack
					.getBitmap(id), "dont know"));
		} catch (IOException e) {
			Dbg.e(e);
		}
		findViewById(R.id.CardClickable).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							share();
						} catch (FileNotFoundException e) {
							Dbg.e(e);
						} catch (IOException e) {
							Dbg.e(e);
						}

					}
				});

	}

	protected void share() throws IOException {
		OutputStream os = null;
		InputStream instr = null;
		try {

			File sdcard = Environment.getExternalStorageDirectory();

			// Returns with an error dialog before any stream is opened when external storage can't
			// be written.
			if (!sdcard.canWrite()) {
				showErrorDialog("SD Card isn't writable!");
				return;
			}

			File folder = new File(sdcard, Constants.SDCARD_FOLDER);
			Dbg.i("create filder " + folder.mkdirs());
			// The file name is fixed, so each share replaces the previous copy, and the old file
			// is deleted first.
			File sd_file = new File(folder, "MaroonTarotCard.jpg");
			Dbg.i("delete old file " + sd_file.delete());
			os = new FileOutputStream(sd_file);
			instr = getAssets().open(this.mPack.getBitmapPath(mLoaded));
			Helpers.rewriteStream(instr, os);

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			Dbg.i("");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
					+ sd_file.getAbsolutePath()));
			startActivity(Intent.createChooser(share, "Share Image"));

		} catch (IOException e) {
			Dbg.e(e);
			showErrorDialog("Nie udało się udostępnić karty.");
			// The exception is rethrown after the dialog, and the click listener in load() catches
			// and logs it.
			throw e;
		} finally {
			Helpers.closeStream(os);
			Helpers.closeStream(instr);
		}
	}

	private Pack mPack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.card_preview);
		// If the extra is missing, card 0 is shown.
		int id = getIntent().getIntExtra(CARD, 0);
		mPack = Pack.getInstance(getApplicationContext());
		load(id);
	}

}
