/*
 * Loads images for a LazyAdapter's views in the background, using a memory cache of soft
 * references and a file cache in the app cache directory, both keyed by the string from produceId.
 * displayImage shows a memory hit at once; otherwise it either builds the image on the calling
 * thread or pushes a request onto a stack and shows a stub icon. One worker thread, started by the
 * first queued request, pops the newest request and either reads the cached PNG or asks the
 * owner's makeImage to draw one and save it. It then stores the result in memory and posts it to
 * the UI thread only if the view's tag still holds the requested path.
 */
package com.syrafen.spboard.view.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageLoader 
{
    /**
     * Drawable shown while a queued image is pending and when loading produced no bitmap.
     */
    final int stub_id = R.drawable.v3_refresh_icon;
    
    /**
     * Soft references let the garbage collector drop bitmaps under memory pressure; entries whose
     * bitmap was collected or recycled are pruned when looked up.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * Started lazily by queuePhoto; stopThread interrupts it and drops the reference.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();
    private LazyAdapter mOwner;
    private File cacheDir;
     
    public ImageLoader(Context context, LazyAdapter owner) 
    {
    	mOwner = owner;
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY);
         
        cacheDir = context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        Dbg.i("CACHE DIR IS: " + cacheDir.getAbsolutePath());
    }
    
    private Bitmap getCachedBitmap(String id) {
    	SoftReference<Bitmap> ref = cache.get(id);
    	if (ref!=null) {
			Bitmap b = ref.get();
			if (b!=null && !b.isRecycled()) {
				return b;
			} else {
				cache.remove(id, ref);
			}
		}
    	return null;
    }
    
    /**
     * For example, owner id "grid", a path whose hashCode is 12345 and a size of 96x64 give
     * "grid_12345_96_64"; the same string names the file in the cache directory, so differently
     * sized copies of one path are stored apart.
     */
    public String produceId(String path, int width, int height) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(mOwner.getId()).append('_').append(path.hashCode()).append('_').append(width).append('_').append(height);
    	return sb.toString();
    }
	
	/**
	 * Views other than ImageView and ImageSwitcher are rejected with IllegalArgumentException; the
	 * path and resource overloads below follow the same rule.
	 */
	private void displayImage(View image, Bitmap bitmap) {
		if (image instanceof ImageView) {
			ImageView imgv = (ImageView)image;
			imgv.setImageDrawable(new BitmapDrawable(bitmap));
		} else if (image instanceof ImageSwitcher) {
			ImageSwitcher imgv = (ImageSwitcher)image;
			//noinspection deprecation
			imgv.setImageDrawable(new BitmapDrawable(bitmap));
		} else {
			throw new IllegalArgumentException("unknown type of view passed to lazy adapter");
		}
	}
	
	private void displayImage(View image, String path) {
		if (image instanceof ImageView) {
			ImageView imgv = (ImageView)image;
			imgv.setImageURI(Uri.parse(path));
		} else if (image instanceof ImageSwitcher) {
			ImageSwitcher imgv = (ImageSwitcher)image;
			imgv.setImageURI(Uri.parse(path));
		} else {
			throw new IllegalArgumentException("unknown type of view passed to lazy adapter");
		}
	}

	private void displayImage(View image, int drawable) {
		if (image instanceof ImageView) {
			ImageView imgv = (ImageView)image;
			imgv.setImageResource(drawable);
		} else if (image instanceof ImageSwitcher) {
			ImageSwitcher imgv = (ImageSwitcher)image;
			imgv.setImageResource(drawable);
		} else {
			throw new IllegalArgumentException("unknown type of view passed to lazy adapter");
		}
	}

    public void displayImage(String path, View imageView, int width, int height, boolean use_cache) 
    {
    	String id = produceId(path, width, height);
    	Bitmap bitmap = getCachedBitmap(id);
    	if (bitmap!=null) {
    		displayImage(imageView, bitmap);
    	} else if (!use_cache) {
        	getPutDisp(new PhotoToLoad(path, imageView, width, height, false));
    	} else {
	        Dbg.d("not in map, adding to queue");
    		queuePhoto(path, imageView, width, height, use_cache);
	        //set stub image
	        displayImage(imageView, stub_id);
        }
    }
         
    private void queuePhoto(String path, View imageView, int width, int height, boolean use_cache) {
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
        photosQueue.clean(imageView);
        PhotoToLoad p = new PhotoToLoad(path, imageView, width, height, use_cache);
        photosQueue.push(p);

        // Thread.start may be called only once, so the worker is started only while it is still in
        // the NEW state.
        if(photoLoaderThread.getState() == Thread.State.NEW) {
            Dbg.d("no thread, starting");
            photoLoaderThread.start();
        }
    }
     
    private File getPath(String path, int width, int height) 
    {
        String filename = produceId(path, width, height);
        return new File(cacheDir, filename);
    }

	private Bitmap getBitmap(PhotoToLoad photo) 
	{
	    File file = getPath(photo.getPath(),photo.getWidth(), photo.getHeight());
		Bitmap bitmap;

	    //from file cache
	    if (file.exists()) {
		    bitmap = decodeFile(file);
    		if (bitmap !=null)
    			return bitmap;
	    }

		try 
		{
			// An exception from makeImage or from writing the file, or a null result from
			// makeImage (compress then throws), makes the method return null.
			bitmap = mOwner.makeImage(photo.getPath(), photo.getWidth(), photo.getHeight());

	        boolean use_compression = true;
	        if (use_compression)
	        {
	            OutputStream os = new FileOutputStream(file);
	            Dbg.d("compress!.....");
	            // PNG is lossless, so the quality value of 100 does not change the output.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
	            os.close();
	        }
		} catch (Exception ex) {
			bitmap = null;
			Dbg.e(ex);
		}

		return bitmap;
	}

	//decodes image from file
	private Bitmap decodeFile(File f)
	{
		Bitmap bitmap = null;
		try
		{
			FileInputStream fis = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(fis, null, null);
			fis.close();
		}
		catch (IOException e)
		{
			Dbg.e(e);
		}
		return bitmap;
	}
    public void stopThread()
    {
    	if (photoLoaderThread!=null)
    	{
    		photoLoaderThread.interrupt();
    		photoLoaderThread = null;
    	}
    }
 
    //stores list of images to load
    final class PhotosQueue
    {
		/**
		 * A stack, so the most recent request is served first.
		 */
		private Stack<PhotoToLoad> mPhotos = new Stack<PhotoToLoad>();
	     
        public void clean(View image)
        {
        	synchronized (mPhotos) {
	            // The index advances only when nothing is removed, because a removal shifts the
	            // next element into slot j.
	            for( int j = 0; j < mPhotos.size(); )
	            {
	                if(mPhotos.get(j).getImageView() == image)
	                    mPhotos.remove(j);
	                else 
	                	j += 1;
	            }
        	}
        }

		public void push(PhotoToLoad p) {
        	synchronized (mPhotos) {
        		mPhotos.push(p);
        		mPhotos.notifyAll();
        	}
		}

		public int size() {
			return mPhotos.size();
		}

		/**
		 * Blocks only while the stack is empty and is woken by push's notifyAll; because the lock
		 * is released before returning, the caller must check the size again, as run does.
		 */
		public void waitForEvent() throws InterruptedException {
        	synchronized (mPhotos) {
        		if (mPhotos.size() == 0)
        			mPhotos.wait();
        	}
		}

		public PhotoToLoad pop() {
			synchronized (mPhotos) {
				return mPhotos.pop();
			}
		}
    }
     
    //task for the queue
    private final class PhotoToLoad 
    {
        private String mPath;
        private View mImageView;
        private int mWidth;
        private int mHeight;
        private boolean mUseCache;
         
        public PhotoToLoad(String path, View imageView, int width, int height, boolean use_cache) 
        {
            mPath = path;
            mImageView = imageView;
            mWidth = width;
            mHeight= height;
            mUseCache = use_cache;
        }

		public int getWidth() {
			return mWidth;
		}

		public String getPath() {
			return mPath;
		}

		public int getHeight() {
			return mHeight;
		}

		public boolean useCache() {
			return mUseCache;
		}

		public View getImageView() {
			return mImageView;
		}

		public void setImageView(View view) {
			mImageView = view;
		}

		public String getId() {
			return ImageLoader.this.produceId(mPath, mWidth, mHeight);
		}
    }
     
    class PhotosLoader extends Thread 
    {
        public void run() 
        {
        	try 
        	{
                // The loop ends when the thread is interrupted, either through the flag checked at
                // the bottom or through InterruptedException from the wait.
                do {
	            	//thread waits until there are images in the 
	                //queue to be retrieved
	                photosQueue.waitForEvent();
	                if(photosQueue.size() != 0) {
	                    //get image from queue
	                    PhotoToLoad photoToLoad = photosQueue.pop();
	                    getPutDisp(photoToLoad);
	                    // Drops the view reference the task held once the task has been handled.
	                    photoToLoad.setImageView(null);
	                } else {
	                	Dbg.d("nothing to do");
	                }
                } while (!Thread.interrupted());
        	} catch (InterruptedException ex) {
        		Dbg.d("finishing thread");
        	} catch (Exception ex) {
        		Dbg.e(ex);
        	}
        }
    }
    /**
     * Runs on the worker thread for queued requests and on the caller's thread when caching is
     * bypassed; the view's context must be an Activity so the result can be posted to the UI
     * thread.
     */
    public void getPutDisp(PhotoToLoad photoToLoad) {
        View imagev = photoToLoad.getImageView();
    	Bitmap bmp = getBitmap(photoToLoad);
        // A null bitmap is cached too; getCachedBitmap discards it on the next lookup.
        cache.put(photoToLoad.getId(), new SoftReference<Bitmap>(bmp));
         
        Object tag = imagev.getTag();
        // Only display if the view is still tagged with the path this image was created for
        if(tag != null && ((String)tag).compareTo(photoToLoad.getPath()) == 0) {
            BitmapDisplayer bd = new BitmapDisplayer(bmp, imagev);
            Activity a = (Activity)imagev.getContext();
            a.runOnUiThread(bd);
        }
    }
	 
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
    	private String id;
        private Bitmap bitmap;
        private View imageView;
        /**
         * Captures the tag at creation so that run skips drawing if the view has since been bound
         * to another path.
         */
        public BitmapDisplayer(Bitmap b, View i){bitmap=b;imageView=i;id=(String)imageView.getTag();}
        public void run()
        {
        	if (bitmap!=null) {
        		if (imageView.getTag()!=null) {
        			if (imageView.getTag() instanceof String) {
        				String tag = (String)imageView.getTag();
        				if (tag.compareTo(id)==0) {
        					displayImage(imageView, bitmap);
        				}
        			}
        		}
        	} else {
				// A failed load shows the stub and clears the tag, so any other pending result for
				// this view no longer matches and is not displayed.
				displayImage(imageView, stub_id);
				imageView.setTag(null);
        	}
        	imageView = null;
        	bitmap = null;
        }
    }
 
    /**
     * Deletes only the files in the cache directory; bitmaps already held in memory stay in the
     * map.
     */
    public void clearCache() 
    {
        //clear file cache
        File[] files=cacheDir.listFiles();
        for(File f:files) {
            f.delete();
        }
    }
    
    /**
     * Shows the cached file directly by its path on the UI thread and reports whether the file
     * existed; it does not touch the memory cache or the queue.
     */
    public boolean setCached(final PhotoToLoad photo) {
    	File file = getPath(photo.getPath(), photo.getWidth(), photo.getHeight());
    	if (!file.exists())
    		return false;
    	((Activity)photo.getImageView().getContext()).runOnUiThread(new Runnable() {
			public void run() {
		    	displayImage(photo.getImageView(), file.getAbsolutePath());
			}});
    	return true;
    }
    
    /**
     * Static variant that empties an application's cache directory and logs any failure instead of
     * throwing.
     */
    public static void remAllFiles(Context cntx) {
    	try {
	        File cached = cntx.getCacheDir();
	        File[] files = cached.listFiles();
	        for (File f : files) {
	            f.delete();
	        }
    	} catch (Exception ex) {
    		Dbg.e(ex);
    	}
    }

	/**
	 * Recycles every bitmap still held, so views still showing one of them must get new images
	 * before they draw again; the worker thread is then stopped.
	 */
	public void clear() {
		for (SoftReference<Bitmap> img : cache.values()) {
			if (img!=null) {
				Bitmap bmp = img.get();
				if (bmp!=null) {
					if (!bmp.isRecycled())
						bmp.recycle();
				}
			}
		}
		cache.clear();
		stopThread();
	}

	/**
	 * Drops the owner, which produceId and makeImage need, so no loading should follow this call.
	 */
	public void finish() {
		mOwner = null;
		
	}
}
