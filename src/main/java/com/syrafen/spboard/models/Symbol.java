/*
 * Groups a symbol's image name, text, two colors and category, without accessors.
 */
package com.syrafen.spboard.models;

import android.graphics.Color;

public class Symbol {

	private String mImageName;
	private String mText;
	private Color mBorderColor;
	private Color mSolidColor;
	private String mCategory;
}
