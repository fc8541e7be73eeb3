/*
 * Runnable that puts a given bitmap into a given ImageView, for posting to the UI thread.
 */
package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable {
	public ImageView view;
	public Bitmap bmp;
	
		public ImageDisplayer(ImageView view, Bitmap bmp){
			this.view = view;
			this.bmp = bmp;
		}
		public void run(){
			view.setImageBitmap(bmp);
		}
	}
