package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.talnora.android.followme.asceports13.R;

/**
 * Shows the tweets on the show's hashtag ("twitter_hash_tag" in the show record) through
 * Twitter's mobile search page; the action bar button reloads it.
 */
public class Twitter extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Twitter");
		actionBar.setText(SyncEngine.localizeString(this, "Twitter"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);

		// The page and its links stay in this view instead of going to the app's link handling.
		webView.setWebViewClient(new WebViewClient());
		String tag = SyncEngine.getShowRecord(this).optString("twitter_hash_tag");
		webView.loadUrl("https://mobile.twitter.com/search?q=" + Uri.encode(tag.startsWith("#") ? tag : "#" + tag));
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		webView.reload();
	}
}
