/*
 * Thread that starts itself in its constructor, loads the URL's image with a blocking ImageCaching
 * call off the UI thread, then posts the bitmap, which may be null, to the view via runOnUiThread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageReceiver extends Thread {
	String url; ImageView view; Activity activity;
	public ImageReceiver(Activity ctx, String url, ImageView imgView) {
		this.url = url; this.view = imgView; activity = ctx;
		start();
	}
	public void run(){
		try {
			Bitmap bmp = ImageCaching.imageForURL(activity, url, true);
			ImageDisplayer displayer = new ImageDisplayer(view, bmp); 
			activity.runOnUiThread(displayer);
		} catch (Exception exc){
			exc.printStackTrace();
		}
	}
	
}
