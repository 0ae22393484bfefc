/*
 * Speaks text through a speech synthesis library. Creation loads a license certificate from
 * assets, then a voice library together with the voice database derived from its file name. say()
 * cancels any current utterance and starts a SynthesisTask that synthesizes text in 100 ms blocks,
 * amplifies the samples and streams them into an AudioTrack. The Speaker monitor keeps destroy()
 * from unloading the voice during synthesis. The task field is the shared state: set while an
 * utterance is pending or running, cleared on finish or cancel, and read by isSaying().
 */
package com.syrafen.spboard;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.syrafen.common.Helpers;
import com.syrafen.inspect.ExceptionHandler;
import com.talrevio.jivonatts.JIvonaException;
import com.talrevio.jivonatts.JIvonaInstance;
import com.talrevio.jivonatts.JIvonaStreamer;
import com.talrevio.jivonatts.JIvonaVoice;
import com.talrevio.jivonatts.JIvonaWave;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Speaker implements ISpeaker {

    /**
     * Voice library file name looked up under the app's lib folder; its name also selects the
     * voxdb through getVoxdbForLibvoice.
     */
    private static final String LIB_JACEK = "libvoice_pl_jacek.so";
    private static final String LIB_MAJA = "libvoice_pl_maja.so";
    
    /**
     * Static values shared by all Speaker instances and written to the debug log after each
     * synthesis; min and max start at opposite extremes.
     */
    public static int max = Integer.MIN_VALUE;  
    public static int min = Integer.MAX_VALUE;
    public static double all = 0;
    public static double mea = 0;
    public static double count = 0;

    private SynthesisTask task;
    private JIvonaInstance instance = null;
    private JIvonaVoice voice = null;
    /**
     * Captures the voice name from a library path, e.g. ".../lib/libvoice_pl_jacek.so" gives
     * "pl_jacek".
     */
    private Pattern libvoicePattern = Pattern.compile("^.*libvoice_([a-z_]+).so$");


	/**
	 * Construction fails with the same exceptions as onCreate.
	 */
	public Speaker(final Context cntx) throws Exception {
		onCreate(cntx);
	}
	
	@Override
	public void say(String text) {
		try {
			if (text == null || text.length()<=0)
				return;
	
			// cancel() stops the current utterance and clears task, so a fresh SynthesisTask is
			// started for this text.
			cancel();

			if (task == null) {
				Dbg.d("task == null");
				task = new SynthesisTask();
				Dbg.d("task.exe");
				// AsyncTask.execute must be called on the main thread, so say() has the same
				// requirement.
				task.execute(text);
			} else {
				Dbg.d("task not null");
			}
		}catch(Exception ex) {
	    	ExceptionHandler.incident(ex);
		}
    }
    
    @Override
    public void cancel()
    {
		 // running is cleared first so the synthesis loop exits at its next check even if the
		 // interrupt from cancel(true) goes unnoticed; clearing task makes isSaying() false at
		 // once.
		 if (task!=null) {
			 task.running = false;
			 task.cancel(true);
			 task = null;
		 }    	
    }

    @Override
    public void onCreate(Context cntx) throws Exception {
        try {
            // init library component
        	Dbg.d("instance = new JIvonaInstance(); -->>");
        	instance = new JIvonaInstance();

            // load certificate
            InputStream licStream = null;
            String licStr;
            try {
            // The stream is closed in finally even when reading the certificate fails.
            licStream = cntx.getAssets().open("jacek.ca");
            licStr = Helpers.convertStreamToString(licStream);
            } 
            finally {
            	Helpers.closeStream(licStream);
            }
            
            Dbg.i("licStr length="+licStr.length());
            instance.loadCertificate(licStr.getBytes());
            Dbg.d("instance created");
            
            // load voice component
            String libraryPath = cntx.getApplicationInfo().dataDir+
            			"/lib/"+LIB_JACEK;
            Dbg.d("libraryPath: "+libraryPath);

            // Null when the library path does not match the pattern; that null is passed on to
            // JIvonaVoice.
            String voxdbPath = getVoxdbForLibvoice(libraryPath);
            Dbg.d("voxdb= "+voxdbPath);
            voice = new JIvonaVoice(instance, libraryPath, voxdbPath);
            Dbg.d("voice loaded");
        } catch (FileNotFoundException ex) {
            // Each handler logs the error, reports the incident, clears task and rethrows the same
            // exception; other exception types propagate unreported.
            String msg = "Could not find any libvoice";
        	Dbg.d(msg);
        	Dbg.e(ex);
        	ExceptionHandler.incident(ex);
        	task = null;
        	throw ex;
        } catch (JIvonaException ex) {
            String msg = "Could not load voice: "+ex.getMessage();
        	Dbg.d(msg);
        	Dbg.e(ex);
        	ExceptionHandler.incident(ex);
        	task = null;
        	throw ex;
        }catch (IOException ex) {
            String msg = "Could not load voice: "+ex.getMessage();
        	Dbg.d(msg);
        	Dbg.e(ex);
        	ExceptionHandler.incident(ex);
        	task = null;
        	throw ex;
        }
    }
    
    private String getVoiceName(String libvoice) {
        Matcher m = libvoicePattern.matcher(libvoice);
    	if (!m.matches()) {
            Dbg.d(libvoice + " does not match pattern");
            return null;
        }
        return m.group(1);
    }
    
    private String getVoxdbForLibvoice(String libvoice) {
        String voiceName = getVoiceName(libvoice);
        if (voiceName == null)
        	return null;
        // Example: "pl_jacek" gives IVONA_VOXDB_DIR + "vox_pl_jacek22v".
        return Constants.IVONA_VOXDB_DIR + "vox_" + voiceName + "22v";
    }

	@Override
	public void destroy() {
		// a running synthesis holds the lock until its cancelled loop ends
		cancel();
		// Each component is released in its own try, so a failed voice unload still lets instance
		// be destroyed; voice goes first since it was built on instance.
		synchronized (this) {
            try {
                if (voice != null) {
                    voice.unload();
                    voice = null;
                }
            } catch (JIvonaException ex) {
            	Dbg.d("Could not shutdown synthesis" + ex.getMessage());
            }

            try {
                if (instance != null) {
                	instance.destroy();
                	instance = null;
                }
            } catch (JIvonaException ex) {
            	Dbg.d("Could not shutdown synthesis" + ex.getMessage());
            }
		}
	}
	
	@Override
	public boolean isSaying() {
		// task is cleared when synthesis returns, while the track may still be playing its
		// buffered tail.
		return task!=null;
	}	

	private class SynthesisTask extends AsyncTask<String, Integer, Void>
			implements AudioTrack.OnPlaybackPositionUpdateListener 
	{
		/**
		 * Volatile because the main thread writes it through cancel() and onCancelled() while the
		 * worker thread reads it in the synth loop.
		 */
		private volatile boolean running = true;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			final String text = params[0];
			final float speed = -1.0F;
			int offset = 0;
			try {
			// Holding the Speaker monitor keeps destroy() from unloading voice or instance while
			// blocks are synthesized.
			synchronized (Speaker.this) {
			AudioTrack track = null; 
			final JIvonaStreamer streamer = new JIvonaStreamer(
					voice, text, speed);
			Dbg.d("streamer created to say >"+text+"<");
			try {
				final int sampleRate = voice.getSampleRate();
				int samplesPerBlock = sampleRate / 10; // 100 ms of samples per block
				JIvonaWave wave;
				int written;
				int totalWritten = 0;
				long currTime = System.currentTimeMillis();
				// synth runs before running is checked, so one more block is generated after a
				// cancel; the loop also ends when the streamer returns null at the end of the
				// text.
				while ((wave = streamer.synth(samplesPerBlock)) != null && running) {
					long prevTime = currTime;
					currTime = System.currentTimeMillis();
					Dbg.d("generated " + wave.getSamples().length + " samples"
						+" in "+(currTime-prevTime)+"ms");

					// The track is created lazily on the first block, and the listener is attached
					// before play() so the end-of-text marker reaches this task.
					if (track == null) {
						track = createAudioTrack(sampleRate);
						track.setPlaybackPositionUpdateListener(this);
						Dbg.d("play()");
						track.play();
					}

					offset += wave.getSamples().length;
					short[] buff = wave.getSamples();
						int a;
					    for (int i = 0; i < buff.length; i++) {
					        // amplify 3x, clipped to the 16-bit range
					        a = (int) (buff[i] * 3.0);
					        // Example: 15000 * 3 = 45000 clips to 32767, and -20000 * 3 = -60000
					        // clips to -32768.
					        if (a > Short.MAX_VALUE) {
					        	a = Short.MAX_VALUE;
					        } else if (a < Short.MIN_VALUE) {
					        	a = Short.MIN_VALUE;
					        }
					        buff[i] = (short)a;
					    }

					    // In MODE_STREAM the write blocks until the track accepts the data, which
					    // paces the loop to playback.
					    written = track.write(buff, 0, buff.length);
					    totalWritten += written;
					    
					    if (written != buff.length) {
						    Dbg.e("Written != to write ("+written+" != "+buff.length+")");
					    }
					    Dbg.d("written "+written+" of "
					    		+buff.length+", total "+totalWritten);
					    currTime = System.currentTimeMillis();
				}
				// The marker at the total sample count stops the track once the last written
				// sample plays; a cancelled utterance stops at once, its buffered audio dropped.
				if (running) {
					// Mono output makes one frame one sample, so totalWritten is the frame
					// position of the last sample.
					track.setNotificationMarkerPosition(totalWritten);
					track.flush();
				} else if (track != null) {
					track.pause();
					track.flush();
					track.release();
				}

			}finally {
				Dbg.d("finally");
				streamer.stop();
			}
			}
			} catch (Exception ex) {
				Dbg.d("Could not synthesize: " + ex.getMessage());
				ExceptionHandler.incident(ex);
			}
			
			Dbg.d("synthesis finished");
			Dbg.d("minVal " + min);
			Dbg.d("maxVal " + max);
			Dbg.d("count " + count);
			Dbg.d("avg " + (all/count));
			Dbg.d("mea " + (mea/count));
			return null; 
		}

		@Override
		protected void onPostExecute(Void params) {
			// AsyncTask calls this on the main thread only for a task that was not cancelled;
			// cancelled tasks go through onCancelled.
			task = null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onMarkerReached(AudioTrack track) {
			Dbg.d("mark reached entry");
			// Runs when playback reaches the marker set after the last block, ending and freeing
			// the track.
			track.stop();
			track.release();
		}

		@Override
		public void onPeriodicNotification(AudioTrack track) {
		}

		@Override
		protected void onCancelled() {
			running = false;
			// Clears the task reference just as a normal finish would, unless a new say() has
			// already put its own task there.
			if (task == this)
				onPostExecute(null);
		}
		
		/**
		 * Mono 16-bit PCM streaming track on the music stream, with a buffer ten times the minimum
		 * size and both channels at maximum volume; the volume call's status code is logged.
		 */
		private AudioTrack createAudioTrack(int sampleRate)
		{
			final int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			final int format = AudioFormat.ENCODING_PCM_16BIT;
			final int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channel, format)*10;
			Dbg.d("track buffer min size = "+bufferSize);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, channel, format, bufferSize,
					AudioTrack.MODE_STREAM);
			
            Dbg.d("Min Vol "+AudioTrack.getMinVolume());
            Dbg.d("Max Vol "+AudioTrack.getMaxVolume());
            Dbg.d("SetVol Vol "+track.setStereoVolume(AudioTrack.getMaxVolume(),
            		AudioTrack.getMaxVolume()));
			return track;
		}
	}

}
