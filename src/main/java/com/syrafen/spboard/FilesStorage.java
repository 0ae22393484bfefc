package com.syrafen.spboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilesStorage
{
    /** media */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;

    
	BroadcastReceiver mExternalStorageReceiver;

    /** single instance */
    private static FilesStorage	mInstance;

    
    public void putFileToTree( String file_name, InputStream stream )
    {
    	
    }

	public File getFileFromTree( String file_name )
	{
		return new File("");
	}

    
    public void putFile( String file_name, InputStream stream )
    {
    	
    }

    
    /** -------------------------------------------------------------------------------
     * Checks if external storage is available for read and write 
     */
    void updateExternalStorageState() 
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) )
        {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
        {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        
        handleExternalStorageState (mExternalStorageAvailable, mExternalStorageWriteable );
    }
    
    
    /** -------------------------------------------------------------------------------
     * 
     * @param  externalStorageAvailable - true means app can read from external storage
     * @param  externalStorageWriteable - true means app can write to external storage
     */
    private void handleExternalStorageState ( boolean externalStorageAvailable, boolean externalStorageWriteable )
    {
    }
    
    
	/** -------------------------------------------------------------------------------
     * Return a size of media in bytes
     */
    public long getMediaSize()
    {
    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = (long) stat.getBlockSize() * stat.getBlockCount(); 
		
		return bytesAvailable;
    }
    

    /** -------------------------------------------------------------------------------
     * Return a size of available space on media in bytes
     */
    public long getMediaSizeAvailable()
    {
    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks(); 
		
		return bytesAvailable;
    }    
    
    /** -------------------------------------------------------------------------------
     * Returns true if media is available for read
     */
    public boolean isStorageAvailable()
    {
    	return mExternalStorageAvailable;
    }
    
    
    /** -------------------------------------------------------------------------------
     * Returns true if media available for write
     */
    public boolean isStorageWritable()
    {
    	return mExternalStorageWriteable;
    }
    
    
    /** -------------------------------------------------------------------------------
     * Create single instance of this class. To get an instance
     * use getInstance().
     * 
     * @see getInstance()
     */
    private FilesStorage( Context cntx )
    {
    	
	}
    
    
    /** ---------------------------------------------------------------------
     * Returns a single instance of this class
     */
    public static FilesStorage getInstance( Context cntx )
    {
    	if( mInstance == null )
    	{
    		mInstance = new FilesStorage( cntx );
		}
    	
		return mInstance;
    }
    
    
    /** ---------------------------------------------------------------------
     * Return instance of this class after def construcor, getInstance with
     * context must be called before 
     */
    public static FilesStorage getInstance()
    {
    	if( mInstance == null )
    	{
    		throw new NullPointerException("FilesStorage instance not created!");
		}
    	
		return mInstance;
    }
    
    
    /**
     * Tells the app to watch events like media mount/unmount
     * 
     * @param cntx
     */
    void startWatchingExternalStorage( Context cntx )
    {
        mExternalStorageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Dbg.i("Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        
        cntx.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }
    
    
	/** ---------------------------------------------------------------------
	 * Get a file input by name
	 * 
	 * @param  fileName - a name of a file to read
	 * @return instance to a input stream
	 * @throws FileNotFoundException - thrown if not found
	 */
	public FileInputStream getFileInput( String fileName ) throws FileNotFoundException
	{
		return new FileInputStream( fileName );
	}
	
	
	private static final String STORAGE_PATH = Constants.STORAGE_FOLDER;
	public File getFile( String fileName ) throws FileNotFoundException
	{
		File folder = new File( STORAGE_PATH );
		return new File( folder, fileName );
	}
	
	
    /** ---------------------------------------------------------------------
     * Opens a new, empty file for writing, creating missing folders
     * and deleting an existing file first
     */
    public FileOutputStream getFileOutputTrunc( String fileName ) throws IOException
    {    	
    	File file = new File(fileName);
    	File root = file.getParentFile();
    	if ( !root.exists() )
    	{
            Dbg.w( "no folder " + root.getAbsolutePath() + ", create " + root.mkdirs() );
    	}
    	
    	if ( file.exists() )
    	{
    		Dbg.i( "file " + file.getAbsolutePath() + " exist, delete " + file.delete() );
    	}

    	if  (! file.createNewFile() )
    	{
    		Dbg.d("createNewFile failed" );
    	}
    	
        FileOutputStream f = new FileOutputStream( file );
    	return f;
    }

}
