package com.syrafen.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.syrafen.spboard.Constants;

import java.io.File;

/**
 * Asks the device's camera for a photo saved to a file, and gives that file back.
 */
public final class CameraProxy {

	/**
	 * Only one photo can wait; a second request before the result replaces the first path.
	 */
	private static String pending;

	public static void takePicture(Activity activity, int requestCode) {
		takePicture(activity, Constants.USER_PHOTO_FOLDER, requestCode);
	}

	public static void takePicture(Activity activity, String dir, int requestCode) {
		File folder = new File(dir);
		folder.mkdirs();
		File photo = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
		pending = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		activity.startActivityForResult(intent, requestCode);
	}

	/** the photo's path, or null when the camera saved none */
	public static String onResult(Activity activity, Intent data) {
		String path = pending;
		// Cleared so a later result cannot hand back the same photo.
		pending = null;
		// A missing file also has length 0, so a cancelled capture gives null.
		if (path == null || new File(path).length() == 0)
			return null;
		return path;
	}

	/** the photo was asked for under dir, so its path is there */
	public static String onResult(Activity activity, Intent data, String dir) {
		return onResult(activity, data);
	}
}
