/*
 * Derives a short device identifier and an unlock string from it. getDeviceId joins digits taken
 * from the lengths of android.os.Build strings with the start of the Android ID. getAndroidId
 * reads that ID from a DES-encrypted, Base64-encoded cache file on external storage, or else from
 * Settings.Secure, and then writes it to that file. getDeviceUnlock encrypts an identifier with
 * the same cipher and keeps its first characters. Both ciphers are set up once in the constructor;
 * if setup throws, the error is only logged and any cipher not yet assigned stays null.
 */
package com.syrafen.common;

import net.iharder.Base64;
import com.syrafen.spboard.Dbg;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.syrafen.spboard.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class FileMangler {
	private static final String ENCODING = "UTF8";
	private static final String PASSWORD = "";
	private static final String CIPHER = "DES";

	private Cipher encipher;

	private Cipher decipher;

	public FileMangler() {
		try {
			initDes();
		} catch (final InvalidKeyException e) {
			Dbg.e(e);
		} catch (final UnsupportedEncodingException e) {
			Dbg.e(e);
		} catch (final NoSuchAlgorithmException e) {
			Dbg.e(e);
		} catch (final InvalidKeySpecException e) {
			Dbg.e(e);
		} catch (final NoSuchPaddingException e) {
			Dbg.e(e);
		}
	}

	public static final int KEY_DEV_PART = 4;
	public static final int KEY_ID_PART = 4;
	public static final int KEY_LENGTH = 2 * KEY_DEV_PART;
	public static final int RESULT_LENGTH = 2 * KEY_ID_PART;

	public String getDeviceId(final Context cntx) {
		final StringBuilder strDevID = new StringBuilder();
		int addr = 60;
		String m_szAndroidID;

		// The prefix is built as "60" and then cut to "6", so strDevID ends up as that digit plus
		// 13 one-digit values, 14 characters in all.
		strDevID.append("")
				.append(addr);
		// only the first character of the prefix is kept
		strDevID.setLength(1);
		// Each Build string adds its length modulo 10; for example, a BRAND of 12 characters
		// appends 2.
		strDevID // czesc "statyczna"
				.append(Build.BOARD.length() % 10)
				.append(Build.BRAND.length() % 10)
				.append(Build.CPU_ABI.length() % 10)
				.append(Build.DEVICE.length() % 10)
				.append(Build.DISPLAY.length() % 10)
				.append(Build.HOST.length() % 10)
				.append(Build.ID.length() % 10)
				.append(Build.MANUFACTURER.length() % 10)
				.append(Build.MODEL.length() % 10)
				.append(Build.PRODUCT.length() % 10)
				.append(Build.TAGS.length() % 10)
				.append(Build.TYPE.length() % 10)
				.append(Build.USER.length() % 10);

		m_szAndroidID = null;
		try {
			m_szAndroidID = getAndroidId(cntx);
		} catch (final Exception e) {
			Dbg.e(e);
		}
		// With an Android ID, the result is the first 4 characters here ("6" plus the BOARD, BRAND
		// and CPU_ABI digits) followed by the ID's first 4 characters. Without one, because
		// getAndroidId threw or found nothing, the first 8 characters of strDevID are used.
		if (m_szAndroidID != null && m_szAndroidID.length() != 0) {
			return strDevID.substring(0, KEY_DEV_PART)
					+ m_szAndroidID.substring(0, KEY_ID_PART);
		} else {
			return strDevID.substring(0, KEY_ID_PART + KEY_DEV_PART);
		}
	}

	private String getAndroidId(final Context cntx)
			throws FileNotFoundException, Exception {
		String ret = null;
		final File said = new File(Environment
				.getExternalStorageDirectory(), Constants.SAID_FILE);
		// A cached value takes precedence, and an empty file counts as no value. A decrypt failure
		// throws out of this method, so the Settings.Secure fallback is skipped and getDeviceId
		// uses the Build digits alone.
		if (said.exists()) {
			ret = Helpers.convertStreamToString(new FileInputStream(said));
			if (ret != null && ret.length() != 0) {
				ret = decrypt(ret);
			} else {
				ret = null;
			}
		}
		if (ret == null) {
			ret = Settings.Secure.getString(cntx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Only a non-empty ID is cached, overwriting the file with its encrypted form so that
			// later calls read it back through decrypt.
			if (ret != null && ret.length() != 0) {
				final BufferedWriter out = new BufferedWriter(new FileWriter(
						said.getAbsoluteFile()));
				out.write(encrypt(ret));
				out.close();
			} else {
				ret = null;
			}
		}
		return ret;
	}

	public String getDeviceUnlock(String devid) {
		// wpierw lekka zabawa z szyfrowaniem
		try {
			devid = encrypt(devid);
		} catch (final Exception e) {
			Dbg.e(e);
		}
		// If encryption threw, devid is still the plain input, so its own first 8 characters are
		// returned.
		return devid.substring(0, RESULT_LENGTH);
	}

	private void initDes() throws InvalidKeyException,
			UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		// One key serves both ciphers so that decrypt reverses encrypt; each Cipher keeps its own
		// mode, hence one object per direction.
		final DESKeySpec keySpec = new DESKeySpec(PASSWORD.getBytes(ENCODING));
		final SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance(CIPHER);
		final SecretKey key = keyFactory.generateSecret(keySpec);
		encipher = Cipher.getInstance(CIPHER);
		encipher.init(Cipher.ENCRYPT_MODE, key);

		decipher = Cipher.getInstance(CIPHER);
		decipher.init(Cipher.DECRYPT_MODE, key);
	}

	private String decrypt(final String todec)
			throws IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, IOException {
		return new String(decipher.doFinal(Base64.decode(todec)), ENCODING);
	}

	private String encrypt(final String toe) throws IllegalBlockSizeException,
			BadPaddingException, UnsupportedEncodingException {
		return Base64.encodeBytes(encipher.doFinal(toe.getBytes(ENCODING)));
	}

}
