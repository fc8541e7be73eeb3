/*
 * Displays one special offer's image in the inherited web view and turns any tap into that offer's
 * action URI. The id extra selects an adRects row whose action string is read once. The url extra
 * becomes the image source of a small HTML page. After each render, the picture listener pages
 * down and turns off zoom controls and scroll bars.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SpecialOfferDetail extends HTMLView {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setText(SyncEngine.localizeString(this, "Special Offer Details"));
		
		Bundle extras = getIntent().getExtras();
		
		String url = extras.getString("url");
		final long id = extras.getLong("id");
		
		SQLiteDatabase adDatabase = AdEngine.getDatabase(this);
		
		Cursor ad = adDatabase.rawQuery("SELECT action FROM adRects WHERE rowid = ?",new String[] { Long.toString(id)});
		ad.moveToFirst();
		final String action = ad.getString(0);
		
		String html = 
			"<h1>Header</h1>" +
			"<p></p>" +
			"<p>" +
			"<center><img src=\"" + url + "\" width=100% height=100% /></center>" +
			"</p>";
		
		// This callback runs for each new picture the WebView draws, so the page-down and settings
		// are reapplied after every render.
		webView.setPictureListener(new WebView.PictureListener() {
			public void onNewPicture(WebView view, Picture picture) {
				webView.pageDown(true);
				WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(false);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
			}
		});
		
		// A tap calls launchAction once, when the finger lifts; every touch event is consumed, so
		// the page itself never scrolls or zooms.
		webView.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {				
				
				if (event.getAction() == MotionEvent.ACTION_UP)
					launchAction(action);
				return true;
				
			}
		});
		
		webView.loadDataWithBaseURL("fake://not/needed", html,  "text/html", "utf-8", "");
	
	}
	
	/**
	 * Parses the stored action string as a Uri and passes it to FMUriLauncher.
	 */
	public void launchAction(String action) {
		FMUriLauncher.launchUri(this, Uri.parse(action));
	}

}
