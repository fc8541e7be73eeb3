package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

/**
 * An ad's landing page, full screen; its links go through the app's launcher like any page's.
 * An ad with tap areas (adRects) is shown by SpecialOfferDetail instead, a tap running its first area's action.
 */
public class FullScreenAdView extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offer"));
		// The subquery gives the ad's first tap area, or NULL when it has none.
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, (SELECT min(rowid) FROM adRects WHERE adId = ads.rowid) FROM ads WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getLongExtra("ad", 0)) });
		if (ad.moveToFirst() && !ad.isNull(1)) {
			// finish() makes Back skip this screen.
			startActivity(new Intent(this, SpecialOfferDetail.class).putExtra("url", ad.getString(0)).putExtra("id", ad.getLong(1)));
			finish();
		} else if (ad.getCount() > 0) {
			webView.loadUrl(ad.getString(0));
		}
		ad.close();
	}
}
