/*
 * An HTMLView screen that titles its action bar and shows the localized "Privacy Policy" string as
 * HTML, with links resolved against the app's assets.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PrivacyPolicy extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setText("PrivacyPolicy");
		webView.loadDataWithBaseURL("file:///android_asset/index.html", SyncEngine.localizeString(this, "Privacy Policy"),
			"text/html", "UTF-8", null);
	}

}
