/*
 * Static helpers for external storage, closing streams without throwing, copying streams, reading
 * files into strings or '|'-separated lists, debug dumps, toasts and directory sizes. All stream
 * copies go through rewriteStream. writeStreamToFile and writeFileToStream each close only the
 * stream they opened, while convertStreamToString closes the stream it is given. The closeStream
 * overload is picked by static type, so a FileOutputStream variable gets the one that syncs to
 * storage first.
 */
package com.syrafen.common;

import com.syrafen.spboard.Dbg;
import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public final class Helpers {

	private static final String PARC_SEP = "\n  ";

	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	public static boolean hasMedia() {
		final String state = Environment.getExternalStorageState();

		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static void closeStream(final FileInputStream fs) {
		if (fs != null) {
			try {
				fs.close();
			} catch (final Exception e) {
			}
		}
	}

	public static void closeStream(final FileWriter fw) {
		if (fw != null) {
			try {
				fw.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Syncing the descriptor before close forces written data out to the storage device instead of
	 * leaving it in system buffers.
	 */
	public static void closeStream(final FileOutputStream fos) {
		if (fos != null) {
			try {
				final FileDescriptor fd = fos.getFD();
				fd.sync();
				fos.close();
			} catch (final Exception e) {
			}
		}
	}

	public static void closeStream(final OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (final Exception e) {
			}
		}
	}

	public static void closeStream(final InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Produces a header line followed by two entries, each on its own line and indented by two
	 * spaces.
	 */
	public static String statParcel(final Parcel parc) {
		final StringBuffer sb = new StringBuffer(512);

		sb.append("Parcel ").append(parc).append(":");
		sb.append(PARC_SEP).append("dataCapacity()").append(' ').append(
				parc.dataCapacity());
		sb.append(PARC_SEP).append("dataSize()").append(' ').append(
				parc.dataSize());

		return sb.toString();
	}

	/**
	 * Logs each character followed by two hex digits of its low byte; for 'A' (0x41), (0x41 &
	 * 0xf0) >>> 4 is 4 and 0x41 & 0xf is 1, so it logs ">A41".
	 */
	public static void hexDump(final String src) {
		final int len = src.length();
		char ch;
		for (int pos = 0; pos < len; pos++) {
			ch = src.charAt(pos);
			Dbg.d(">" + ch + "" + HEX_CHARS[(ch & 0xf0) >>> 4]
					+ HEX_CHARS[ch & 0xf]);
		}
	}

	/**
	 * Carriage returns become spaces, so the string keeps its length.
	 */
	public static String kill0xd(final String src) {
		return src.replace('\r', ' ');
	}

	/**
	 * Copies until read returns -1 and returns the total bytes copied; the caller still owns and
	 * closes both streams.
	 */
	public static long rewriteStream(final InputStream srcIs,
			final OutputStream dstOs) throws IOException {
		final byte[] buf = new byte[8200]; // its own: copies may run at once
		long ret = 0;
		int len;

		while ((len = srcIs.read(buf)) >= 0) {
			dstOs.write(buf, 0, len);
			dstOs.flush(); // TODO: czy tutaj tez to powinno byc?
			ret += len;
		}

		dstOs.flush();

		return ret;
	}

	/**
	 * skipBytes may skip fewer than offset bytes near the end, and readFully throws EOFException
	 * if fewer than len2read bytes remain.
	 */
	public static byte[] readStream(final InputStream srcIs, final int offset,
			final int len2read) throws IOException {
		final byte[] ret = new byte[len2read];

		final DataInputStream in = new DataInputStream(srcIs);
		in.skipBytes(offset);
		in.readFully(ret);

		return ret;
	}

	// TODO: poszukac dlaczego sie streamy dividuja
	public static List<String> assetToStringList2(final String fileName) {
		List<String> ret = null;
		final byte[] buffer;
		BufferedInputStream f;
		String[] tabret;

		f = null;
		try {
			// The buffer is sized from the file length and filled by one read call; the bytes
			// become text in the platform default charset.
			buffer = new byte[(int) new File(fileName).length()];
			f = new BufferedInputStream(new FileInputStream(fileName), 512);
			f.read(buffer);
		} catch (final Exception e) {
			Dbg.e(e);
			return null;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (final IOException ignored) {
				}
			}
		}
		// The pattern escapes '|' so it is matched literally, and trailing empty pieces are
		// dropped, so "a|b|" gives [a, b]; Arrays.asList returns a fixed-size list.
		tabret = new String(buffer).split("\\|");

		if (tabret != null) {
			ret = Arrays.asList(tabret);
		}

		return ret;
	}

	public static String assetToStringOld(final String fileName) {
		final byte[] buffer;
		BufferedInputStream f;

		f = null;
		try {

			buffer = new byte[(int) new File(fileName).length()];
			f = new BufferedInputStream(new FileInputStream(fileName), 512);
			f.read(buffer);
		} catch (final Exception e) {
			Dbg.e(e);
			return null;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (final IOException ignored) {
				}
			}
		}
		return new String(buffer);
	}

	public static String assetToString2(final String fileName) {
		String ret = null;
		final List<String> items = assetToStringList2(fileName);

		if (items == null) {
			Dbg.d("items == null");
		} else {
			// Returns the text before the first '|'; a file holding only "|" splits into no pieces
			// and gives null.
			if (items.size() == 0) {
				Dbg.d("size == 0");
			} else {
				ret = items.get(0);
			}
		}
		return ret;
	}

	public static String assetToString22(final String fileName) {
		String ret = null;
		final byte[] buffer;
		final BufferedInputStream f;

		try {
			Dbg.d("going o read " + fileName);
			final int len = (int) new File(fileName).length();
			Dbg.d("going o read " + len + " bytes");
			// File.length() is 0 for a missing file as well, so empty and missing files both yield
			// null without an exception.
			if (len > 0) {
				buffer = new byte[len];
				f = new BufferedInputStream(new FileInputStream(fileName), len);
				f.read(buffer);
				f.close();
				ret = new String(buffer);
			}
		} catch (final Exception e) {
			Dbg.e(e);
		}
		return ret;
	}

	public static String convertStreamToString(final InputStream is)
			throws IOException {
		String line;
		final String newLine = "\n";
		final BufferedReader reader;
		// available() only sizes the builder. readLine drops line terminators and each line gets
		// "\n", so "a\r\nb" becomes "a\nb\n".
		final StringBuilder sb = new StringBuilder(is.available() + 1);
		try {
			reader = new BufferedReader(new InputStreamReader(is), 512);
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(newLine);
			}
		} finally {
			Helpers.closeStream(is);
		}
		return sb.toString();
	}

	public static String readFileFromSD(final String filename)
			throws Exception {
		final String ret;
		final File root = Environment.getExternalStorageDirectory();
		// When the storage root is not writable, a placeholder is returned without reading; a
		// missing file throws FileNotFoundException.
		if (root.canWrite()) {
			final File logfile = new File(root, filename);
			final InputStream inputStream = new FileInputStream(logfile);
			ret = convertStreamToString(inputStream);
		} else {
			ret = "{no_data}";
		}
		return ret;
	}

	public static void appendToDumpFile(final String str) {
		final File root = Environment.getExternalStorageDirectory();
		if (root.canWrite()) {
			final File logfile = new File(root, "dump.log");
			FileWriter logwriter = null;
			BufferedWriter logbuff;
			try {
				// Opens dump.log in append mode; any IOException drops the text silently.
				logwriter = new FileWriter(logfile, true);
				logbuff = new BufferedWriter(logwriter, 1024);
				logbuff.write(str);
				logbuff.flush();
				try {
					logbuff.close();
				} catch (final Exception ignored) {
				}
			} catch (final IOException ioex) {
				closeStream(logwriter);
				return;
			}
			try {
				logwriter.close();
			} catch (final Exception ignored) {
			}
		}
	}

	public static void showToastS(final Context cntx, final String str) {
		final Toast toast = Toast.makeText(cntx, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showToastL(final Context cntx, final String str) {
		final Toast toast = Toast.makeText(cntx, str, Toast.LENGTH_LONG);
		toast.show();
	}

	public static long getDirSize(final File dir) {
		long size = 0;
		// listFiles gives null for a plain file or an unreadable directory: the first case returns
		// the file's length, the second contributes 0.
		final File[] files = dir.listFiles();
		if (dir.isFile()) {
			size = dir.length();
		} else if (files != null) {
			for (final File file : files) {
				if (file.isFile()) {
					size += file.length();
				} else {
					size += getDirSize(file);
				}
			}
		}
		return size;
	}

	public static long writeStreamToFile(final Context cntx,
			final InputStream in, final String file_name) throws Exception {
		long ret = 0;
		FileOutputStream out = null;
		try {
			Dbg.d("creating out stream");
			// MODE_PRIVATE replaces any existing file of that name in app-private storage; out is
			// closed through the syncing overload, and in is left to the caller.
			out = cntx.openFileOutput(file_name, Context.MODE_PRIVATE);
			ret = Helpers.rewriteStream(in, out);
		} catch (final Exception ex) {
			throw ex;
		} finally {
			Helpers.closeStream(out);
		}
		return ret;
	}

	public static long writeFileToStream(final OutputStream out,
			final String file_name) throws Exception {
		long ret;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file_name);
			ret = rewriteStream(in, out);
		} catch (final Exception ex) {
			throw ex;
		} finally {
			// Only the input file is closed; out stays open for the caller.
			closeStream(in);
		}
		return ret;
	}
}
