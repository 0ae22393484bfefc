/*
 * Static utilities for I/O and small UI tasks: closing streams quietly, copying one stream into
 * another, reading whole files or streams into strings, reading and appending files in the
 * external storage root, showing toasts and summing directory sizes. rewriteStream is the copy
 * loop behind writeStreamToFile and writeFileToStream, and the closeStream overloads do their
 * cleanup in finally blocks. The file readers size their buffer from File.length and decode with
 * the platform default charset, logging errors through Dbg.
 */
package com.syrafen.spboard;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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
	/**
	 * Separator between the lines of the statParcel report: a newline plus a two-space indent.
	 */
	private static final String PARC_SEP = "\n  ";
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();	
	
	/**
	 * Each closeStream overload ignores null and swallows any exception from closing, so it can
	 * sit in a finally block without replacing the original error.
	 */
	public static void closeStream(FileInputStream stream) {
		if (stream!=null)
			try { stream.close(); } catch(Exception ex) { }
	}
	
	public static void closeStream(FileWriter stream) {
		if (stream!=null)
			try { stream.close(); } catch(Exception ex) { }
	}
	
	/**
	 * Syncs the file descriptor to storage before closing, so bytes written through this stream
	 * are on disk when it returns.
	 */
	public static void closeStream(FileOutputStream stream) {
		if (stream!=null)
			try { stream.getFD().sync(); stream.close(); } catch(Exception ex) { }
	}

	public static void closeStream(OutputStream stream) {
		if (stream!=null)
			try { stream.close(); } catch(Exception ex) { }
	}
	
	public static void closeStream(InputStream stream) {
		if (stream!=null)
			try { stream.close(); } catch(Exception ex) { }
	}
	
	/**
	 * Builds a three-line report, e.g. "Parcel <toString>:" followed by indented "dataCapacity()
	 * 256" and "dataSize() 40".
	 */
	public static String statParcel(Parcel parc) {
		StringBuffer sb = new StringBuffer(512);
		sb.append("Parcel ").append(parc)
				.append(":"+PARC_SEP+"dataCapacity() ").append(parc.dataCapacity());
		sb.append(PARC_SEP+"dataSize() ").append(parc.dataSize());
		return sb.toString();
	}
	
	/**
	 * Logs each char with two hex digits of its low byte: 'A' (0x41) gives (0x41 & 0xf0) >>> 4 = 4
	 * and 0x41 & 0x0f = 1, so ">A< = 0x41".
	 */
	public static void hexDump(String src) {
		final int len = src.length();
		char ch;
		
		for (int pos = 0; pos<len;pos++) {
			ch = src.charAt(pos);
			 Dbg.d(">"+ch+"< = 0x"+HEX_CHARS[(ch & 0xf0) >>> 4]+
			 		HEX_CHARS[ch & 0x0f]);
		}
	}
	
	/**
	 * Replaces each '\r' (CR) char in the string with a space.
	 * @param src
	 * @return
	 */
	public static String kill0xd(String src) {
		return src.replace('\r', ' ');
	}
	
	/**
	 * Copies <code>in</code> into <code>out</code>.<br>
	 * Both stream are NOT closed after this operation
	 * @param in
	 * @param out
	 * @return number of bytes copied
	 * @throws IOException
	 */
	public static long rewriteStream(InputStream in, OutputStream out)
		throws IOException
	{
		final byte[] buf = new byte[1024*128];
		long size = 0;
		int len;
		// Loops until read returns -1 at end of stream, flushing each chunk as it goes; size
		// totals the bytes passed on, e.g. chunks of 128, 128 and 44 KiB give 300 KiB.
		while ((len = in.read(buf)) >= 0) {
			out.write(buf, 0, len);
			out.flush();
			size += len;
		}
		out.flush();
		return size;
	}
	
	public static byte[] readStream(InputStream in, int offset, int len2read)
		throws IOException
	{
		byte[] ret = new byte[len2read];
		in.skip(offset);
		in.read(ret);
		return ret;
	}
	
	/**
	 * Reads the whole file and splits it on '|' into a fixed-size list, or returns null if any
	 * step throws. String.split drops trailing empty items, so "a|b||" gives [a, b], an empty file
	 * gives [""] and "||" gives an empty list.
	 */
	public static List<String> assetToStringList2(String filePath) {
	   BufferedInputStream bis = null;
	   File file = null;;
	   byte[] buf = null;
	   try {
	      file = new File(filePath);
		  // File.length is 0 for a missing file; the FileInputStream below then throws and null is
		  // returned.
		  buf = new byte[(int)file.length()]; 
	
	      bis = new BufferedInputStream(
	    		  new FileInputStream(filePath), 512);
	
	      bis.read(buf);	
	   }catch(Exception ex) {
		   Dbg.e(ex);
		   return null;
	   }
	   finally {
	       if (bis != null) try {bis.close();} catch(IOException ioex){}
	   }
	   String ret = new String(buf);
	   String[] items = ret.split("\\|");
	   List<String> list = Arrays.asList(items);
	   return list;
	}

	  public static String assetToStringOld(String filePath) {
		   BufferedInputStream bis = null;
		   File file = null;;
		   byte[] buf = null;
		   try {
		      file = new File(filePath);
			  buf = new byte[(int)file.length()]; 
		
		      bis = new BufferedInputStream(
		    		  new FileInputStream(filePath), 512);
		
		      bis.read(buf);	
		   }catch(Exception ex) {
			   Dbg.e(ex);
			   return null;
		   }
		   finally {
		       if (bis != null) try {bis.close();} catch(IOException ioex){}
		   }
		   return new String(buf);
	  }
	  
	  /**
	   * Returns the text before the first '|', e.g. "head|tail" gives "head"; null when reading
	   * fails or the split yields no items, as for a file holding only "|".
	   */
	  public static String assetToString2(String filePath) {
		  final List<String> items = assetToStringList2(filePath);
		  String ret = null;
		  if (items == null) {
			  Dbg.d("items == null");
		  } else if (items.size() == 0){
			  Dbg.d("size == 0");
		  } else {
			  ret = items.get(0);
		  }
		  return ret;
	}
	  
	public static String assetToString22(String filePath) {
		  String ret = null;

		  BufferedInputStream bis = null;
		  byte[] buf = null;
		  try {
			  Dbg.d("going o read "+filePath);
		      final int len = (int)((new File(filePath)).length());
		      Dbg.d("going o read "+len+" bytes");
		      // A missing or empty file reports length 0, so no stream is opened and null is
		      // returned instead of an exception.
		      if (len > 0) {		  
				  buf = new byte[len]; 
			
			      bis = new BufferedInputStream(
			    		  new FileInputStream(filePath), len);
			
			      bis.read(buf);	
			      ret = new String(buf);
		      }
		   }catch(Exception ex) {
			   Dbg.e(ex);
		   }
		   finally {
		       if (bis != null) try {bis.close();} catch(IOException ioex){}
		   }
		  return ret;
	}
	  
	  /**
	   * Reads line by line and ends every line with a newline, so "a\r\nb" becomes "a\nb\n"; the
	   * passed stream is closed in all cases, even though this method did not open it.
	   */
	  public static String convertStreamToString(InputStream stream)
		  throws Exception
	  {
		  StringBuilder sb = new StringBuilder(stream.available()+1);
		  String line = null;
		  BufferedReader br = null;
		  try {
			  br = new BufferedReader(new InputStreamReader(stream), 512);
			  
			  while ((line = br.readLine()) != null) {
				  sb.append(line);
				  sb.append('\n');
			  }			  
		  }catch(Exception ex) {
			  throw ex;
		  }finally {
			  closeStream(stream);
		  }
		  return sb.toString();
	  }
	  
		public static String readFileFromSD(String filename)
			throws Exception	
		{
			File root = Environment.getExternalStorageDirectory();
			String ret = null;
			// Returns the marker "{no_data}" instead of reading when external storage is not
			// readable.
			if (root.canRead()){
				File logfile = new File(root, filename);
				InputStream inputStream = new FileInputStream(logfile);
				ret = Helpers.convertStreamToString(inputStream);
			} else
				ret = "{no_data}";
			return ret;
		}

		/**
		 * Appends content, without adding a newline, to dump.log in the external storage root;
		 * does nothing when the root isn't writable and drops any IOException.
		 */
		public static void appendToDumpFile(String content)
		{
			try {
				File root = Environment.getExternalStorageDirectory();
				if (root.canWrite()){
					File logfile = new File(root, "dump.log");
					FileWriter logwriter = new FileWriter(logfile, true);
					BufferedWriter logbuff = new BufferedWriter(logwriter, 1024);
					try {
						logbuff.write(content);
						logbuff.flush();
					} finally {
						try { logbuff.close(); } catch(Exception ex) {}
						try { logwriter.close(); } catch(Exception ex) {}
					}
				}
			} catch (IOException e) {
				return;
			}
		}
		
		  /**
		   * Toast.makeText needs a thread with a Looper, normally the main thread; showToastL
		   * differs only in using the long duration.
		   */
		  public static void showToastS(Context cntx, String message) {
			  CharSequence text = message;
			  int duration = Toast.LENGTH_SHORT;
			  Toast toast = Toast.makeText(cntx, text, duration);
			  toast.show();					  
		  }

		  public static void showToastL(Context cntx, String message) {
			  CharSequence text = message;
			  int duration = Toast.LENGTH_LONG;
			  Toast toast = Toast.makeText(cntx, text, duration);
			  toast.show();					  
		  }
		  
		/**
		 * A plain file yields its own length; a directory yields the lengths of all files beneath
		 * it, recursively, e.g. a 10-byte file plus a subdirectory holding a 5-byte file gives 15.
		 */
		public static long getDirSize(File dir) {
			long size = 0;
			File[] subFiles;
			if (dir.isFile()) {
				size = dir.length();
			} else {
				subFiles = dir.listFiles();
				// listFiles() returns null for missing or unreadable dirs
				if (subFiles == null)
					return size;
			
			 for (File file:subFiles) {
				 if (file.isFile()){
					 size += file.length();
				 } else {
					 size += getDirSize(file);
				 }
			 }
			}

			return size;
		}
		  
		/**
		 * MODE_PRIVATE replaces any existing content of the app-private file; in stays open while
		 * out is synced and closed, and the copied byte count is returned.
		 */
		public static long writeStreamToFile(Context cntx, InputStream in,
			String file_name) throws Exception 
		{
			long size = 0;
			FileOutputStream out = null;

			try {
				Dbg.d("creating out stream");

				out = cntx.openFileOutput(file_name, Context.MODE_PRIVATE);
				size = rewriteStream(in, out);
			} catch (Exception e) {
				throw e;
			} finally {
				closeStream(out);
			}
			return size;
		}
		
		/**
		 * The file stream is closed here, but out stays open for the caller.
		 */
		public static long writeFileToStream(OutputStream out, String file_name)
			throws Exception 
		{
			long size = 0;
			FileInputStream in = null;

			try {
				in = new FileInputStream(file_name);
				size = rewriteStream(in, out);
			} catch (Exception e) {
				throw e;
			} finally {
				closeStream(in);
			}
			return size;
		}
		
}
