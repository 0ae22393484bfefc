/*
 * Checks a server for an application update, downloads the package and hands it to the installer,
 * reporting each stage as an AUStatus broadcast on the given Context. checkForUpdates runs
 * AUCheckTask, which stores the server answer in update_url. getUpdate then runs AUDownloadTask,
 * which fetches the path held in update_url into the app's files folder and stores the file path
 * in update_path, and install passes that path on. The tasks share these two fields, and secure()
 * lets only one task run at a time, so the calls must go check, download, install in that order.
 */
package com.syrafen.common;

import com.syrafen.spboard.Dbg;
import android.content.Context;
import android.os.AsyncTask;

import com.syrafen.inspect.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class SoftwareUpdater {	
	
	/**
	 * Status codes are negative so they never collide with download percentages, which are
	 * broadcast as plain values from 0 to 100.
	 */
	public static final int STATUS_DOWNLOAD_DONE=-1;
	public static final int STATUS_DOWNLOAD_START=-2;
	
	public static final int STATUS_HAS_UPD=-3;
	public static final int STATUS_NO_UPD=-4;
	/**
	 * Used only inside AUCheckTask to trigger classification of the server answer; it is never
	 * broadcast itself.
	 */
	private static final int STATUS_CHECK_DONE=-5;
	public static final int STATUS_CHECK_STARTED=-6;
	
	public static final int STATUS_DOWNLOAD_ERROR=-7;
	
	/**
	 * Prefixes on the server answer: "URL:" comes before the package path, and "ERR:" comes before
	 * a message that is passed on as the reason no update is available.
	 */
	public static final String UPD_ERR_PREFIX = "ERR:";
	private static final String UPD_URL_PREFIX = "URL:";

	private static final String UPD_FILE_NAME = "update.apk";
	
	/**
	 * Holds the server answer from the last check; after a "URL:" answer it holds only the path
	 * part, which the download appends to the update host.
	 */
	private String update_url=null;
	/**
	 * Absolute path of the downloaded package, or null after a failed download.
	 */
	private String update_path=null;
	
	private final Context cntx;
	
	/**
	 * Non-null only while the task runs; each task clears its own field when it finishes, which
	 * frees the updater for the next request.
	 */
	private AUCheckTask checkTask;
	private AUDownloadTask downloadTask;
	
	private void postStatus(int status){
		cntx.sendBroadcast(new AUStatus(cntx, status));
	}
	
	private void postStatus(int status,String err){
		cntx.sendBroadcast(new AUStatus(cntx, status,err));
	}
	
	/**
	 * Returns true only when neither task is running; otherwise it reports an incident and the
	 * caller drops the request, so a check or download started too early is ignored rather than
	 * queued.
	 */
	private boolean secure(){
		if (checkTask ==null&&downloadTask==null){
			return true;
		}else{
			ExceptionHandler.incident(new IllegalStateException("Updater busy, bad algorithm?"));
			return false;
		}
		
	}
	
	/**
	 * Both values are passed through to SoftwareUpdate.getUpdateUrl on the background thread.
	 */
	public void checkForUpdates(String imei,String user_id){
		if (secure()){
			checkTask = new AUCheckTask();
			checkTask.execute(imei,user_id);
		}
		
	}
	
	/**
	 * Must follow a check that broadcast STATUS_HAS_UPD, since the download builds its URL from
	 * the update_url left by that check.
	 */
	public void getUpdate(String imei,String user_id){
		if (secure()){
			downloadTask = new AUDownloadTask();
			downloadTask.execute(imei,user_id);
		}
		
	}
	

	
	public SoftwareUpdater(Context cntx){
		this.cntx = cntx;
		
	}
	
	/**
	 * Relies on update_path from a successful download; after a failed one it is null.
	 */
	public void install(){


		Dbg.i("PERFORMING UPDATE: path="+update_path);
		secure();

		SoftwareUpdate.install(cntx, update_path);
	}

	private class AUDownloadTask extends AsyncTask<String, Integer,String> {
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Published from onPreExecute so listeners hear the start before any percentage.
			publishProgress(STATUS_DOWNLOAD_START);
		}
		@Override
		protected String doInBackground(String... aurl) {
			// this is the download action
            FileOutputStream outf = null;
            InputStream in = null;
            try { 

               // Get a reference to the URL ......
               URL url = new URL("http://update-server.example"+update_url);
                
               Dbg.i("Downloading file: "+url.toExternalForm());
 
               HttpURLConnection connection = (HttpURLConnection) url.openConnection();
               connection.setRequestMethod("GET");
 
              // Attempt to connect .
            	
                connection.connect();
 
                
                
               // Determine the actual length of the file.
               int lengthOfFile = connection.getContentLength();
               
               // the app's own folder: no other app can replace the package before it is installed
               File dest_dir = cntx.getFilesDir();
               dest_dir.mkdirs();
               File dest_file = new File(dest_dir,UPD_FILE_NAME);
               dest_file.delete();
               
               Dbg.i("Destination"+dest_file.getAbsolutePath());
               
               outf =new FileOutputStream(dest_file);

               long total = 0;
               in = connection.getInputStream();
               
               byte[] buffer = new byte[1024];
               int len = 0;
               
               // Example: with a content length of 2048 and two full 1024-byte reads, the first
               // publishes (1024*100)/2048 = 50 and the second publishes 100.
               while((len=in.read(buffer))!=-1){
                   total+=len;
                   
                   // publishing the progress....
                   publishProgress((int) ((total*100)/lengthOfFile)); // Calls onProgressUpdate()
                   
                   outf.write(buffer,0,len);

               }
               
               
               // Closed before returning so the file is complete when the installer opens it; the
               // finally block then closes it again through Helpers.closeStream.
               outf.close();
               // the installer reads it from here
               dest_file.setReadable(true, false);
               
              return dest_file.getAbsolutePath();
            
            } 
            
            catch (Exception e) { 
               // Any failure, from the connection to a write, ends here, and the null return below
               // marks the download as failed.
               Dbg.e(e);
            } 
            finally {
               Helpers.closeStream(outf);
               Helpers.closeStream(in);
            }
             
            return null; 	
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
		    // Negative values are stage codes passed through unchanged, values from 0 to 100 are
		    // percentages, and anything else is dropped.
		    switch(progress[0]){
		    case STATUS_DOWNLOAD_DONE:
		    	postStatus(SoftwareUpdater.STATUS_DOWNLOAD_DONE);
		    	break;
		    case STATUS_DOWNLOAD_ERROR:
		    	postStatus(SoftwareUpdater.STATUS_DOWNLOAD_ERROR);
		    	break;
		    case STATUS_DOWNLOAD_START:
		    	postStatus(SoftwareUpdater.STATUS_DOWNLOAD_START);
		    	break;
		    default:
		    	if (progress[0]>=0&&progress[0]<=100)
		    		postStatus(progress[0]);
		    }
		}
		
		@Override
		protected void onPostExecute(String unused){
			
			// get() returns the String from doInBackground, here a file path or null; update_path
			// is reset first so that an exception from get() also leaves it null.
			update_path=null;
			try {
				 
				update_path=get();
				 
			} catch (InterruptedException e) {
				
				Dbg.e(e);
			} catch (ExecutionException e) {
				
				Dbg.e(e);
			}//fetch result from doInBackground

			// Cleared before the final status is delivered so that secure() accepts the next
			// request.
			downloadTask = null;
			if (update_path!=null){
				// Sent through publishProgress so the final status takes the same onProgressUpdate
				// path as the other stages.
				publishProgress(STATUS_DOWNLOAD_DONE);	
			}else{
				Dbg.e("AU Download error");
				publishProgress(STATUS_DOWNLOAD_ERROR);
			}
			
		}
		
	}
	
	private class AUCheckTask extends AsyncTask<String, Integer,String> {
		
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			Dbg.d("CHECK FOR UPDATES starting");
			publishProgress(STATUS_CHECK_STARTED);
			
		}
		@Override
		protected String doInBackground(String... params) {
			String imei = params[0];
			String user_id = params[1];
			
			// Returns the raw server answer, which onProgressUpdate later classifies by its
			// prefix.
			return SoftwareUpdate.getUpdateUrl(imei,user_id);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
		    if (progress[0]==STATUS_CHECK_STARTED){
		    	postStatus(SoftwareUpdater.STATUS_CHECK_STARTED);
		    	return;
		    }
		
		    // any other value means the check finished; report its result
		    
		    if (update_url!=null&&update_url.startsWith(UPD_URL_PREFIX)){
		    	// replaceFirst takes a regular expression, but "URL:" has no special characters,
		    	// so only the leading prefix is removed; for example, "URL:/apk/app.apk" becomes
		    	// "/apk/app.apk".
		    	update_url = update_url.replaceFirst(UPD_URL_PREFIX,"");
		    	postStatus(SoftwareUpdater.STATUS_HAS_UPD);
		    	return;
		    }
		    
		    if (update_url!=null&&update_url.startsWith(UPD_ERR_PREFIX)){
		    	// The text after "ERR:" travels with the broadcast as the reason no update is
		    	// available.
		    	postStatus(SoftwareUpdater.STATUS_NO_UPD,update_url.replaceFirst(UPD_ERR_PREFIX,""));
		    	return;
		    }
		    
		    // A "no data" answer is reported as no update with no message.
		    if (update_url!=null&&update_url.startsWith("no data")){
		    	postStatus(SoftwareUpdater.STATUS_NO_UPD);
		    	return;
		    }
		    
		    // Any other answer, including null after a failed check, is reported as no update with
		    // a fixed Polish message about server problems.
		    postStatus(SoftwareUpdater.STATUS_NO_UPD,"Wystąpiły problemy z serwerem. Spróbuj później.");
		    	
			
		}

		@Override
		protected void onPostExecute(String unused){
			// Reset first so that an exception from get() leaves null, which falls through to the
			// fixed message.
			update_url = null;
			try {
				 
				update_url=get();
				 
			} catch (InterruptedException e) {
				
				Dbg.e(e);
			} catch (ExecutionException e) {
				
				Dbg.e(e);
			}
			
			Dbg.d("CHECK FOR UPDATES finished with result: "+update_url);
			
			// Cleared before the result is broadcast, so a listener can start the download as soon
			// as it hears STATUS_HAS_UPD.
			checkTask = null;
			publishProgress(STATUS_CHECK_DONE);
		}
		
	}

}
