/*
 * A process-wide singleton that lists the card image and description files in two asset folders
 * and pairs the i-th image with the i-th description by their positions in the listings.
 */
package com.syrafen.spboard.view.common;

import android.content.Context;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.Helpers;

import java.io.IOException;
import java.io.InputStream;

public final class Pack {
	public int size() {
		return mSize;
	}

	/**
	 * Created by the first getInstance call with that call's context, which it keeps; contexts
	 * passed to later calls are ignored.
	 */
	private static Pack mInstance = null;
	private static final String IMAGES_FOLDER = "cards_images";
	private static final String DESCS_FOLDER = "cards_descriptions_en";

	private final Context mContext;
	private final int mSize;

	private String[] mImages;
	private String[] mDescriptions;

	private Pack(Context cntx) {
		mContext = cntx;
		try {
			mImages = mContext.getAssets().list(IMAGES_FOLDER);
		} catch (IOException ex) {
			// An unreadable folder counts as empty, so size can be zero.
			mImages = new String[0];
			Dbg.e(ex);
		}
		try {
			mDescriptions = mContext.getAssets().list(DESCS_FOLDER);
		} catch (IOException ex) {
			mDescriptions = new String[0];
			Dbg.e(ex);
		}

		for (int i = 0; i < mImages.length; i++) {
			String p = (i < mDescriptions.length) ? mDescriptions[i] : "iaob";
			Dbg.i("> " + mImages[i] + " - " + p);
		}

		mSize = mImages.length;
		// Mismatched counts are rejected, e.g. 52 images with 51 descriptions, because pairing by
		// index would then fail.
		if (mSize != mDescriptions.length)
			throw new IllegalArgumentException("images/descs sizes differs " + mSize + " vs " + mDescriptions.length);
	}

	public String getDescription(int i) throws Exception {
		// Opens the description at position i of the listing and reads it whole into a string; an
		// index outside 0 to size-1 throws.
		return Helpers.convertStreamToString(mContext.getAssets().open(DESCS_FOLDER + '/' + mDescriptions[i]));

	}

	public InputStream getBitmap(int i) throws IOException {
		return mContext.getAssets().open(IMAGES_FOLDER + '/' + mImages[i]);
	}

	public String getBitmapName(int i) {
		return mImages[i];
	}

	public String getBitmapPath(int i) {
		return IMAGES_FOLDER + '/' + mImages[i];
	}

	public static Pack getInstance(Context cntx) {
		if (mInstance == null) {
			mInstance = new Pack(cntx);
		}
		return mInstance;
	}
}
