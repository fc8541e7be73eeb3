package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.asceports13.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.sf.jtpl.Template;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class Photo extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	String filenameWithoutExtension;
	String fullFilename;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setText("Photo");
				
		Template tpl = null;
		
		Bundle extras = getIntent().getExtras();
		
		// img is required here; caption may be absent.
		String url = extras.getString("img");
		String caption = extras.getString("caption");
		
		fullFilename = url;
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.addRightButton(this.getResources().getDrawable(R.drawable.flag));
		actionBar.setOnItemPressedListener(this);
		
		try {
			tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.photo), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		tpl.assign("IMAGE", url);
		
		// The id is the last path segment minus its extension: "images/pic01.jpg" gives "pic01",
		// "images/pic01" keeps "pic01", and with no slash the slice starts at index 0.
		int slashIndex = url.lastIndexOf('/');
		int dotIndex = url.lastIndexOf('.');
		
		if (dotIndex == -1) {
			filenameWithoutExtension = url.substring(slashIndex + 1);
		} else {
			filenameWithoutExtension = url.substring(slashIndex + 1, dotIndex);
		}
		
		// A missing caption becomes a single space, so the CAPTION placeholder is still filled.
		if (caption != null) {
			tpl.assign("CAPTION", caption);
		} else {
			tpl.assign("CAPTION", " ");
		}
		
		tpl.assign("IMAGEID", filenameWithoutExtension);
		
		// Enables pinch zoom and the page's viewport settings, starting at 100 percent scale.
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webView.setInitialScale(100);
		
		// The asset base URL lets relative references in the template resolve against the app's
		// assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}

	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM
    );
	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result;

		if (url.startsWith("flag://")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Would you like to flag this photo?");
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				
				// on Report action button, contact API to get the image reported with the following flag
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String postURL = "http://api.photos.example/" + SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id=" + url.substring(7);
					
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(postURL);

					try {
						BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});

			builder.setNegativeButton("No", null);

			AlertDialog alert = builder.create();
			alert.show();

			result = true;			
		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}

		return result;
	}
	
	public void reportAsInappropriate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(Photo.this, "Would you like to report this photo as inappropriate?"));
		builder.setPositiveButton(SyncEngine.localizeString(Photo.this, "Yes"), new DialogInterface.OnClickListener() {
			
			// on Report action button, contact API to get the image reported with the following flag
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String postURL = "http://api.photos.example/" + SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id=" + filenameWithoutExtension;

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(postURL);

				UserDatabase.flagPhoto(Photo.this, fullFilename);

				try {
					BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Photo.this.finish();
			}
		});

		builder.setNegativeButton(SyncEngine.localizeString(Photo.this, "No"), null);

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the flag button added in onCreate.
		if(index == 0) reportAsInappropriate();
	}
	
}
