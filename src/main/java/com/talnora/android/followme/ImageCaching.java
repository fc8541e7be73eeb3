/*
 * Keeps remote images available offline by mapping each URL to a file in the app's files
 * directory, named by the MD5 hash of the URL plus its extension. Every lookup first tries a
 * bundled asset under cache/ with that same name, then the downloaded map, then either downloads
 * on the caller's thread (blocking) or queues the URL for one lazily started worker thread. When a
 * download finishes, the file is written, the URL is recorded, any waiting delegates are called,
 * and the whole map is serialized to ImageCache.obj so it survives restarts. The public entry
 * points call initialize first, which sets up the shared static state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {
	/**
	 * FIFO queue of URLs waiting to be fetched; its own monitor is what the worker waits on and
	 * what cacheURL notifies.
	 */
	private static ArrayList<String> urlsToCache;
	/**
	 * Created once and never cleared, so at most one worker thread is ever started.
	 */
	private static Thread backgroundThread;
	/**
	 * URL to file name inside downloadsPath, loaded from and saved to persistentCacheFile.
	 */
	private static Hashtable <String,String> downloadedUrls;
	/**
	 * Callbacks waiting on each URL; an entry is removed once its download succeeds or returns no
	 * data.
	 */
	private static Hashtable <String, ArrayList<Delegate>> downloadingDelegates;
	private static File downloadsPath, persistentCacheFile;
			
	/**
	 * Called on whichever thread ran the download, after the file is written and recorded but
	 * before the map is saved to disk.
	 */
	interface Delegate {
		void imageCached(String url);
	}

	/**
	 * If we don't have this in the bundle or the download cache then queue to download the file
	 */
	static synchronized void cacheURL(Context ctx, String url, Delegate delegate){
		initialize(ctx);
		
		//if this is in the bundle already we have it so don't bother pre-caching
		try {
			// Bundled assets use the same hashed name as downloads, so a file shipped under
			// assets/cache/ matches the URL it was made from.
			String encodedFile = fileNameFromURL(url);
			InputStream is = ctx.getAssets().open("cache/"+encodedFile);
			// open throws when the asset is missing; the empty catch lets control fall through to
			// queueing.
			if(is != null) return;
		} catch (Exception exc) {}
		
		// A URL that is queued but not yet finished is not in downloadedUrls, so calling again
		// before it completes appends it a second time and it is fetched twice.
		if (downloadedUrls.get(url) == null){
			urlsToCache.add(url);
			try {	
				// notify requires holding urlsToCache's monitor, separate from the class lock this
				// method holds; it wakes the worker if it is waiting for work.
				synchronized(urlsToCache){
					urlsToCache.notify();
				}
			} catch (Exception exc){
			}
			
			if (delegate != null){
				ArrayList<Delegate> delegations = downloadingDelegates.get(url);
				if (delegations == null){
					delegations = new ArrayList<Delegate>();
					downloadingDelegates.put(url, delegations);
				}
				delegations.add(delegate);
			}
			
			// The first queued URL starts the worker; later calls find it already running.
			fireBackgroundThread();
		}
	}
	
	static synchronized void fireBackgroundThread(){
		if (backgroundThread == null){
			backgroundThread = new Thread(new Runnable(){
				public void run(){
					// Drain the queue, then sleep until something is added; the inner while
					// re-checks emptiness so a wakeup with nothing queued just waits again.
					while(true){
						downloadQueuedImages();
						//the background thread never shuts down; it waits for new urls to be queued
						synchronized (urlsToCache){
							while (urlsToCache.isEmpty()){
								try {
									urlsToCache.wait();
								} catch (Exception exc){
								}
							}
						}
					}
				}
			});
			backgroundThread.start();
		}
	}
	
	/**
	 * Class-level synchronization makes the get and remove atomic with respect to cacheURL's add.
	 */
	private static synchronized String dequeueURL(){
		String queuedURL = null;
		if (urlsToCache.size() > 0){
			queuedURL = urlsToCache.get(0);
			urlsToCache.remove(0);
		}
		return queuedURL;
	}
	
	private static String computeMD5(String plainText){
		String md5 = null;
		try {
			MessageDigest messageDigest;
	        messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.reset();
	        messageDigest.update(plainText.getBytes());
	        byte[] resultByte = messageDigest.digest();
	        StringBuffer resultStringBuffer = new StringBuffer(messageDigest.getDigestLength() * 2);

	        for (int i = 0; i < messageDigest.getDigestLength(); i++) {
	            // Bytes are signed, so negatives are shifted into 0..255, e.g. -1 becomes 255,
	            // giving "ff"; a single-digit value such as 10 gives "a" and is padded to "0a", so
	            // the 16-byte digest always yields 32 hex characters.
	            String hex = Integer.toHexString(resultByte[i] < 0 ? resultByte[i] + 256 : resultByte[i]);   
	            if (hex.length() == 1) {
	                resultStringBuffer.append('0');
	            }
	            resultStringBuffer.append(hex);
	        }
	        md5 = resultStringBuffer.toString();
		} catch(Exception exc){
			
		}
		return md5;
	}

	private static void downloadQueuedImages(){
		String queuedURL = null;
		while ((queuedURL = dequeueURL()) != null){
			downloadImage(queuedURL);
		}
	}
		
	private static String fileNameFromURL(String url){
		
		//keep the extension of the url; the rest of the url is hashed away.
		String extension = url.substring(url.lastIndexOf(".") + 1);
		if (extension.contains("/")) extension = "";
		
		//certain extensions might have a ? at the end of them. e.g. .png?23456
		extension = extension.replaceAll("\\?", "");
		String encodedFile = computeMD5(url) + "." + extension;
		return encodedFile;
	}
	
	/**
	 * Returns the local file name, or null when nothing was fetched or writing failed; it is not
	 * synchronized, so a blocking caller and the worker can download the same URL at once.
	 */
	private static String downloadImage(String url){
		String downloadedFile = null;
		try {
			byte[] raw = downloadURL(url);
		
			if (raw != null){
				String encodedFile = fileNameFromURL(url);
				File localFile = new File(downloadsPath, encodedFile);
				// createNewFile does nothing if the file exists, and FileOutputStream truncates
				// it, so a repeat download overwrites the earlier copy.
				localFile.createNewFile();
				OutputStream out = new FileOutputStream(localFile);
			  	out.write(raw);
			  	out.close();
				addFileToCache(url, localFile.getName());
				notifyDelegatesOfURL(url);
				// The whole map is rewritten after every successful download.
				writeToDisk();

				downloadedFile = localFile.getName();
			} else {
				// A failed fetch drops the delegates without calling them, so listeners never hear
				// about failures.
				removeDelegatesOfURL(url);
			}
		} catch (Exception exc){
			// If an exception occurs here, delegates for the URL stay registered until a later
			// download of it succeeds.
			exc.printStackTrace();
		}

		return downloadedFile;			
	}
	
	private static synchronized void addFileToCache(String url, String file){
		downloadedUrls.put(url, file);
	}

	private static synchronized void notifyDelegatesOfURL(String url){
		ArrayList<Delegate> delegations = downloadingDelegates.get(url);
		if (delegations != null){
			for (Delegate delegate : delegations){
				delegate.imageCached(url);
			}
			downloadingDelegates.remove(url);
		}
	}

	private static synchronized void removeDelegatesOfURL(String url){
		downloadingDelegates.remove(url);
	}

	/**
	 * Removes the delegate from every URL's list; lists left empty stay in the map until their URL
	 * finishes.
	 */
	static synchronized void removeDelegate(Delegate delegate){
		Collection<ArrayList<Delegate>> delegations = downloadingDelegates.values();
		for (ArrayList<Delegate> delSet : delegations){
			delSet.remove(delegate);
		}
	}

	private static synchronized String fileFromCache (String url){
		return downloadedUrls.get(url);
	}
	
	/**
	 * Tries the bundled asset, then the downloaded file; if neither exists, a blocking call
	 * downloads now while a non-blocking call queues the URL and returns null, so callers must
	 * retry later.
	 */
	static Bitmap imageForURL(Context ctx, String url, boolean blocking){
		
		Bitmap bitmap = null;
		if (url != null && url.length() != 0){
			initialize(ctx);
			
			/*
			 * If the URL's in the bundle load from there,
			 * else look in the downloaded cache.
			 * Bitmaps are decoded as purgeable so the system can reclaim their memory.
			 */
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Purgeable decoding lets the system discard pixel memory under pressure and re-decode
			// it when needed.
			options.inPurgeable = true;
			InputStream istr = null;
			try{
				String encodedFile = fileNameFromURL(url);
				istr = ctx.getAssets().open("cache/"+encodedFile);
				bitmap = BitmapFactory.decodeStream(istr, null, options);
			} catch (Exception exc){
				exc.fillInStackTrace();
				String file = fileFromCache(url);
				if (bitmap == null){
					if (file == null){
						if (blocking){
							file = downloadImage(url);						
							if (file == null){
								return bitmap;
							}
						} else {
							cacheURL(ctx, url, null);
							return bitmap;
						}
					}
					try {
						String fullPath = new File(downloadsPath, file).getAbsolutePath();
						// Running out of memory while decoding is swallowed and the method returns
						// null.
						bitmap = BitmapFactory.decodeFile(fullPath, options);
					} catch (OutOfMemoryError e) {
					
					}
				}
			}

		}
		return bitmap;
	}
	
	/**
	 * Returns an asset Uri for bundled images, otherwise a file Uri from localPathForURL, or null
	 * when a non-blocking call only queued the download.
	 */
	static Uri localURLForURL(Context ctx, String url, boolean blocking){
		Uri ret = null;
		
		if (url != null && url.length() != 0){
			initialize(ctx);
			InputStream is;
			try{
				String encodedFile = fileNameFromURL(url);
				is = ctx.getAssets().open("cache/"+encodedFile);
				if (is != null) {
					is.close();
					return Uri.parse("file:///android_asset/cache/" + encodedFile);
				}
			} catch (Exception exc){
				exc.fillInStackTrace();
			}
			String localPath = localPathForURL(ctx, url, blocking);
			if (localPath != null){
				 ret = Uri.fromFile(new File(localPath));
			}
		}
		return ret;
	}
	
	/**
	 * Only checks that the asset under screens/ opens; no download or caching is involved.
	 */
	static Uri screenImageUri(Context ctx, String file) {
		try{
			InputStream is = ctx.getAssets().open("screens/"+file);
			if (is != null) {
				is.close();
				return Uri.parse("file:///android_asset/screens/" + file);
			}
		} catch (Exception exc){
			return null;
		}
		return null;
	}
	
	/**
	 * True when the image is bundled or recorded in the map; the recorded file itself is not
	 * checked on disk.
	 */
	public static boolean imageDownloaded(Context ctx, String url) {
		
		initialize(ctx);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		InputStream istr = null;
		boolean exists = true;
		try{
			String encodedFile = fileNameFromURL(url);
			istr = ctx.getAssets().open("cache/"+encodedFile);
		} catch (Exception exc){
			String file = fileFromCache(url);
			if (file == null){
				exists = false;
			}
		}
		return exists;

	}
	
	/**
	 * Same lookup order as imageForURL except bundled assets are not considered, so a bundled-only
	 * URL gets downloaded or queued.
	 */
	static String localPathForURL(Context ctx, String url, boolean blocking){
		String fullPath = null;

		initialize(ctx);
		String file = fileFromCache(url);
		if (file == null){
			if (blocking){
				file = downloadImage(url);						
				if (file == null){
					return fullPath;
				}
			} else {
				cacheURL(ctx, url, null);
				return fullPath;
			}
		}
		fullPath = new File(downloadsPath, file).getAbsolutePath();
		return fullPath;		
	}
	
	/**
	 * Any exception yields null; an empty response body yields an empty array, which downloadImage
	 * still writes and records.
	 */
	private static byte[] downloadURL(String spec){
		byte[] data = null;
		try {
			URL imageURL = new URL(spec);
			HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection(); 

			connection.setRequestMethod("GET");
			connection.connect();
			
			ByteArrayBuffer bab = new ByteArrayBuffer(1024);
			InputStream is = connection.getInputStream();
			byte[] read = new byte[1024];
			int quant;
			while ((quant = is.read(read)) > 0){
				// Each byte is widened through char and stored back as a byte, keeping its low
				// eight bits, e.g. -1 becomes 0xFFFF and is stored as 0xFF.
				for (int i = 0; i < quant; i++) bab.append((char)read[i]);
			}
			data = bab.toByteArray();
		} catch (Exception exc){
		}
		return data;
	}


	/**
	 * Safe to call repeatedly; the first Context passed fixes the paths, and the saved map is read
	 * only once per process.
	 */
	private static synchronized void initialize(Context ctx){
		if (downloadsPath == null){
			downloadsPath = ctx.getFilesDir();
			persistentCacheFile = ctx.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable <String,ArrayList<Delegate>>();
		}		
		
		if (urlsToCache == null){
			urlsToCache = new ArrayList<String>();
		}
		if (downloadedUrls == null){
			try {
				InputStream fs = new FileInputStream(persistentCacheFile);
				ObjectInputStream ois = new ObjectInputStream(fs);
				Object deserialized = ois.readObject();
				if (deserialized instanceof Hashtable){
					downloadedUrls = (Hashtable <String,String>)deserialized;
				}
				ois.close();
				fs.close();

			} catch (Exception exc){
				// A missing or unreadable file, as on first run, starts with an empty map.
				downloadedUrls = new Hashtable<String,String>();
			}
		}
	}
	

	/**
	 * Serializes the whole Hashtable over the previous file; errors are silently ignored, so the
	 * map may not persist.
	 */
	private static synchronized void writeToDisk(){
		try {
			OutputStream fs = new FileOutputStream(persistentCacheFile);
			ObjectOutputStream oos = new ObjectOutputStream(fs);
			oos.writeObject(downloadedUrls);
			oos.close();
			fs.close();
		} catch (Exception exc){
		}
	}	
}
