/*
 * Decoding takes two passes: a bounds-only pass reads the image's width and height, sampleSize
 * turns them into a power-of-two step, and the real decode uses that step. decodeAndScaleBitmap
 * also shrinks the sampled bitmap to fit inside its limits and keeps its proportions. analyzeImage
 * uses the same bounds pass only to tell whether the file reads as an image.
 */
package com.syrafen.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images no larger than the views that show them.
 */
public final class BitmapHelpers {

	/** the bounds stream is read for the image's size, the data stream for the image */
	public static Bitmap decodeBitmap(InputStream bounds, InputStream data, int w, int h) throws IOException {
		// The finally block closes both streams even when decoding throws, so the caller must not
		// use them afterwards.
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bounds, null, opts);
			BitmapFactory.Options scaled = new BitmapFactory.Options();
			// For example, a 4000x3000 image asked for at 480x800 gets a step of 8 and decodes at
			// 500x375.
			scaled.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, w, h);
			return BitmapFactory.decodeStream(data, null, scaled);
		} finally {
			bounds.close();
			data.close();
		}
	}

	public static Bitmap decodeBitmap(String path, int w, int h) throws IOException {
		// Two streams are opened on the same file, because the bounds pass uses up the first one.
		return decodeBitmap(new FileInputStream(path), new FileInputStream(path), w, h);
	}

	public static BitmapFactory.Options getBitmapOptions(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	public static Bitmap decodeAndScaleBitmap(String path, int origW, int origH, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(origW, origH, maxW, maxH);
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		// This is the factor that fits both sides; for example, 500x375 into 480x800 gives
		// min(0.96, 2.13), so the result is 480x360.
		float scale = Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight());
		// A bitmap already within the limits is returned as decoded and is never enlarged.
		if (scale >= 1f)
			return bmp;
		// Math.max(1, ...) keeps a very thin image from shrinking to a side of zero.
		return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
				Math.max(1, (int) (bmp.getHeight() * scale)), true);
	}

	/** null when the image can be used, else a message for the user */
	public static String analyzeImage(String path) {
		BitmapFactory.Options opts = getBitmapOptions(path);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return "Nie można odczytać obrazka.";
		return null;
	}

	private static int sampleSize(int w, int h, int maxW, int maxH) {
		int sample = 1;
		// The loop stops once both halved sides would fall below their limits, so at least one
		// side still reaches its limit. Zero or negative limits leave the step at 1.
		while (maxW > 0 && maxH > 0 && (w / (sample * 2) >= maxW || h / (sample * 2) >= maxH))
			sample *= 2;
		return sample;
	}
}
