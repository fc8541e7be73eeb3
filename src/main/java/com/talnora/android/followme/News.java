/*
 * Loads the show's news web page in the inherited webView, filtered by a feedName extra when one
 * is given. handleNewsAction builds the launch intent from a parameter map. The action bar button
 * restarts the activity with the same feed, which reloads the page.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnora.android.followme.asceports13.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class News extends HTMLView implements ActionBar.ActionBarOnItemPressedListener  {
	String feedName;
	
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, News.class);
		if(parameters.containsKey("feedName")){
			i.putExtra("feedName", parameters.get("feedName"));
		}
		return i;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("feedName")) {
			feedName = getIntent().getExtras().getString("feedName");
		}

        actionBar.setText("News");
        actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
        actionBar.setOnItemPressedListener(this);

		setTimedAction("News");
		
		// Colour 0 is fully transparent ARGB, so the page draws over the activity background.
		webView.setBackgroundColor(0);
		
		if (feedName != null && feedName.length() > 0) {
			// The feed name is URL-encoded so spaces and symbols survive in the query string.
			webView.loadUrl("https://m.news-host.example/"+SyncEngine.abbreviation(this)+"/news/android?feedName="+URLEncoder.encode(feedName));
		} else {
			webView.loadUrl("https://m.news-host.example/"+SyncEngine.abbreviation(this)+"/news/android");
		}
	}
	
	@Override
    public void onItemPressed(ActionBar actionBar, int index) {
        Intent i = new Intent(this, News.class);
        if (feedName != null) {
            i.putExtra("feedName", feedName);
        }
        // Any action bar index relaunches the activity. finish() removes the old instance so the
        // back stack does not grow with each refresh.
        startActivity(i);
        finish();
    }

}
