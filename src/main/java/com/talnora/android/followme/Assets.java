/*
 * Builds the registration screen as an HTML page from a localized template. When a non-null
 * check-in image URL is stored in preferences, a check-in block shows it with help text, and the
 * user's saved assets follow, sorted by name. Each URL is swapped for its locally cached copy when
 * one exists; otherwise the remote URL is used.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import net.sf.jtpl.Template;

public class Assets extends HTMLView {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
        actionBar.setText(SyncEngine.localizeString(this, "Registration"));
		
		String src = SyncEngine.localizeString(this, "Registration Template");
		
		Template tpl = new Template(src);
		
		if(getSharedPreferences("Prefs", 0).contains("QuickCheckinImage")) {
			
			String image = getSharedPreferences("Prefs", 0).getString("QuickCheckinImage", null);
			
			if(image != null) {
			
				if(ImageCaching.localURLForURL(this, image, false) != null) {
					tpl.assign("CHECKINIMAGE", ImageCaching.localURLForURL(this, image, false).toString());
				} else {
					tpl.assign("CHECKINIMAGE", image);
				}
				tpl.assign("HELPTEXT", SyncEngine.localizeString(this, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
				tpl.parse("main.checkin");
			}
		}

		SQLiteDatabase db = UserDatabase.getDatabase(this);
		Cursor assets = db.rawQuery("SELECT url, name FROM userAssets ORDER BY name ASC", null);
		
		while(assets.moveToNext()) {
			if(ImageCaching.localURLForURL(this, assets.getString(0), false) != null) {
				tpl.assign("ASSETURL", ImageCaching.localURLForURL(this, assets.getString(0), false).toString());
			} else {
				tpl.assign("ASSETURL", assets.getString(0));
				// Uncached assets are requested for caching so a later visit can use the local
				// copy.
				ImageCaching.cacheURL(this, assets.getString(0), null);	
			}
			
			tpl.parse("main.assets.asset");
		}
		
		// The assets block is emitted only when there is at least one asset.
		if(assets.getCount() > 0)
			tpl.parse("main.assets");
								
		tpl.parse("main");
		
		String html = tpl.out();
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
	}
}
