package com.syrafen.spboard;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Logging class.
 */
public final class Dbg
{
	private static final char FIELD_SEPARATOR = ' ';
	private static final String LEVEL_DEBUG = "";
	private static final String LEVEL_ERROR = "";
	private static final String LEVEL_INFO = "";
	private static final String LEVEL_VERBOSE = "";
	private static final String LEVEL_WARNING = "";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DEF_MSG = "(NULL)";
	
	/** log to file */
	public static final String LOG_FILE_NAME = Constants.SDCARD_FOLDER + '/' + Constants.LOG_FILE;
	
	private static SimpleDateFormat dateFormat;

	private static boolean log_usb = false;
	private static boolean log_file = false;
	
	/** file buffer */
	private static File logfile = null;
	private static FileWriter logwriter = null;
	private static BufferedWriter logbuff = null;
	
	
	/** Convert throwable stacktrace to string using error log level
	 * @param aThrowable - throwable
	 */
	public static void s( Throwable aThrowable )
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		e( result.toString() );
	}
	
	
	/** Convert throwable stacktrace to string using error log level
	 * @param aThrowable - throwable
	 */
	public static void e( Throwable aThrowable )
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		e( result.toString() );
	}
	
	
	/** send debug log message
	 * @param aMsg - message
	 */
	public static void d( String aMsg )
	{
		if ( log_usb || log_file )
		{
			if ( aMsg == null )
			{
				aMsg = DEF_MSG;
			}
			
			String ste = Thread.currentThread().getStackTrace()[3].toString();
			if ( log_usb ) Log.d( ste , aMsg );		// send it to adb
			if ( log_file ) log_to_file(LEVEL_DEBUG, ste, aMsg);
		}
	}
	
	
	/** send warn log message
	 * @param aMsg - message
	 */
	public static void w( String aMsg )
	{
		if ( aMsg == null )
		{
			aMsg = DEF_MSG;
		}
		
		if ( log_usb || log_file )
		{
			String ste = Thread.currentThread().getStackTrace()[3].toString();
			if ( log_usb ) Log.w( ste, aMsg ); // send it to adb
			if ( log_file ) log_to_file(LEVEL_WARNING, ste, aMsg);
		}
	}
	
	
	/** send error log message
	 * @param aMsg - message
	 */
	public static void e( String aMsg )
	{
		if ( aMsg == null )
		{
			aMsg = DEF_MSG;
		}
		
		if ( log_usb || log_file )
		{
			String ste = Thread.currentThread().getStackTrace()[3].toString();
			if ( log_usb ) Log.e( ste, aMsg ); // send it to adb
			if ( log_file ) log_to_file(LEVEL_ERROR, ste, aMsg);
		}
	}
	
	/**	send info log message
	 * @param aMsg - message
	 */
	public static void i( String aMsg )
	{
		if ( aMsg == null )
		{
			aMsg = DEF_MSG;
		}
		
		if ( log_usb || log_file )
		{
			String ste = Thread.currentThread().getStackTrace()[3].toString();
			if ( log_usb ) Log.i( ste, aMsg ); // send it to adb
			if ( log_file ) log_to_file(LEVEL_INFO, ste, aMsg);
		}
	}
	
	/** send verbose log message
	 * @param aMsg - message
	 */
	public static void v( String aMsg )
	{
		if ( aMsg == null )
		{
			aMsg = DEF_MSG;
		}

		if ( log_usb || log_file )
		{
			String ste = Thread.currentThread().getStackTrace()[3].toString();
			if ( log_usb ) Log.v( ste, aMsg ); // send it to adb
			if ( log_file ) log_to_file(LEVEL_VERBOSE, ste, aMsg);
		}
	}
	
	
	/** log message to log file
	 * @param aTag - log level
	 * @param aSource - source of log (class.method:line)
	 * @param aMsg - message text
	 */
	private static void log_to_file( String aTag, String aSource, String aMsg )
	{		
		if ( logbuff == null )
		{
			init_log_file();
		}
		
		if ( logbuff != null )
		{
			try
			{
				StringBuilder sb = new StringBuilder(512);
				
				synchronized (dateFormat) {
					sb.append(dateFormat.format(new Date())); // date
				}
				sb.append(FIELD_SEPARATOR);
				sb.append(aTag);	// level
				sb.append(FIELD_SEPARATOR);
				sb.append(aSource); // from
				sb.append(FIELD_SEPARATOR);
				sb.append(aMsg); // msg
				sb.append('\n'); // new line
				
				// write to file
				synchronized (logbuff){
					logbuff.write(sb.toString());
					logbuff.flush();
				}
			}
			catch ( Exception e )
			{
			}
		}
	}
	
	
	/** 
     * @return the full path to log file
     */
    public static String getFilePath()
    {
        File  f = new File( Environment.getExternalStorageDirectory(), Constants.LOG_FILE );
        return f.getAbsolutePath();
    }	

	
	/** init logging to a file
	 * 
	 */
	private static synchronized void init_log_file()
	{
		try
		{
			File root = Environment.getExternalStorageDirectory();
            if( logbuff == null && root.canWrite() )
            {
            	logfile =  new File( root, Constants.LOG_FILE  );
            	logfile.createNewFile();

	            logwriter =  new FileWriter( logfile, true );
	            logbuff = new BufferedWriter( logwriter, 1024 );
	            dateFormat =  new SimpleDateFormat(DATE_FORMAT);
            }
		}
		catch (IOException e)
		{
		}
	}
	
	
	/** 
	 * cleanup file buffer
	 */
	public static void disconnectFromMedia()
	{
		log_file = false;
		
		try
		{
			logbuff.close();
		}
		catch (Exception e)
		{
		}
				
		logbuff = null;
				
		try
		{
			logwriter.close();
		}
		catch (Exception e)
		{
		}
		
		logwriter = null;
		logfile = null;	
	}

	
	public static void connectToMedia()
	{
		log_file = true;
	}

}
