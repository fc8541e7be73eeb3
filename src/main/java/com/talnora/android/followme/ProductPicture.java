/*
 * Shows one picture in a WebView under an action bar titled from the "title" extra, loading the
 * cached copy of the "url" extra. If that lookup throws, it requests caching and loads the remote
 * URL.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

public class ProductPicture extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		String pictureUrl = getIntent().getExtras().getString("url");
		actionBar.setText(getIntent().getExtras().getString("title"));
		try {
			webView.loadUrl(ImageCaching.localURLForURL(this, pictureUrl, false)
					.toString());
		} catch (Exception e) {
			ImageCaching.cacheURL(this, pictureUrl, null);
			webView.loadUrl(pictureUrl);
		}
	}

}
