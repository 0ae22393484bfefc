/*
 * Base adapter that owns one ImageLoader and supplies the image factory and the id prefix used in
 * its cache keys.
 */
package com.syrafen.spboard.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;

public abstract class LazyAdapter extends BaseAdapter {
	private ImageLoader mCache;

	public LazyAdapter(Context cntx) {
		mCache = new ImageLoader(cntx, this);
	}

	public abstract Bitmap makeImage(String path, int width, int height);
	
	protected void displayImage(String path, View imageView, int width, int height, boolean use_cache) {
		// The tag is set first because the loader displays only results whose view tag still
		// equals this path.
		imageView.setTag(path);
		mCache.displayImage(path, imageView, width, height, use_cache);
	}

	public abstract String getId();

	public void clear() {
		mCache.clear();
	}

	public void finish() {
		mCache.finish();
		mCache = null;
	}
}
