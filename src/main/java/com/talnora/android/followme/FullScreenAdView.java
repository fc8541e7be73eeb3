package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/**
 * An ad's landing page, full screen; its links go through the app's launcher like any page's.
 */
public class FullScreenAdView extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offer"));
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL FROM ads WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getLongExtra("ad", 0)) });
		if (ad.moveToFirst()) {
			webView.loadUrl(ad.getString(0));
		}
		ad.close();
	}
}
