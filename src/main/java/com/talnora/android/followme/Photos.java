package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView implements  ActionBar.ActionBarOnItemPressedListener{
	String jsonString = null;
	/**
	 * Size of the current page: 30 for the first page, then set by the next-page handler.
	 */
	int numberOfPhotosToLoad = 30;
	Template tpl = null;
	boolean firstLoad = true;
	/**
	 * Running total of indices walked so far, flagged photos included; it becomes the next page's
	 * start point.
	 */
	int numberOfPhotosLoaded;
	int numberOfPhotos;
	/**
	 * Index in the images array of the first photo on the current page.
	 */
	int photosLoadStartPoint = 0;

	public void setupPhotoGallery() {

		// Color 0 is fully transparent, so whatever lies behind the view shows through.
		webView.setBackgroundColor(0);

		String jsonURL = "http://m.appserver.example/"+SyncEngine.abbreviation(this)+"/pictures/json";
		JSONObject json = null; 
		JSONArray images = null;
		try {
			final URL url = new URL(jsonURL);
			final HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Waits at most 10 seconds to connect and 60 seconds for each read.
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.connect();

			final StringBuilder sb = new StringBuilder();
			InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			final char[] buffer = new char[1024];
			// Appends chunks until read signals the end of the stream.
			for (int len1 = 0; (len1 = in.read(buffer)) > 0;) {
				sb.append(buffer, 0, len1);
			}

			jsonString = sb.toString();
			InputStreamReader templateHTML = new InputStreamReader(getResources().openRawResource(R.raw.photos), "UTF-8");
			// A new Template is made on each call, so the page holds only the images parsed during
			// this call.
			tpl = new Template(templateHTML);

		}

		catch(IOException e) {
			// On a read failure jsonString keeps its last value, which is null on the first load
			// and makes onCreate show the no-connection dialog.
			e.printStackTrace();
			return;
		}
		try {
			json = new JSONObject(jsonString);
			images = json.getJSONArray("images");
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Clearing it makes onCreate show the no-connection dialog.
			jsonString = null;
			return;
		}

		numberOfPhotos = images.length();
		// A list of fewer than 12 photos fits on one page, so all of them are loaded and every
		// navigation slot is left blank.
		if(numberOfPhotos<12){
			tpl.assign("FORWARD", "");
			tpl.assign("NEXTPAGE","");

			numberOfPhotosToLoad = images.length();
			tpl.assign("BACK","");
			tpl.assign("LASTPAGE","");
		}
		else{
			// The link to the next page shows only while photos remain after this page.
			tpl.assign("NEXTPAGE",photosLoadStartPoint+numberOfPhotosToLoad<numberOfPhotos ? SyncEngine.localizeString(this,"Next Page") : "");
			tpl.assign("FORWARD","");
			if(photosLoadStartPoint>=12){
				tpl.assign("BACK","");
				tpl.assign("LASTPAGE","");
			}
			else{
				tpl.assign("BACK","");
				tpl.assign("LASTPAGE","");
			}
		}

		// With no photos the placeholder page is shown instead of the template.
		if(images.length()<1){
			final String html = "<h1>Header</h1><p>Custom HTML</p><p><img src=\"file:///android_asset/NoPhotos.png\" width=100% height = 100% /></p>";
			// After each render the view pages down and loses its zoom controls and scrollbars.
			webView.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					webView.pageDown(true);
					WebSettings webSettings = webView.getSettings();
					webSettings.setBuiltInZoomControls(false);   
					webView.setVerticalScrollBarEnabled(false);
					webView.setHorizontalScrollBarEnabled(false);

				}
			});

			// swallow all touches on the empty-gallery placeholder
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			webView.loadDataWithBaseURL("fake://not/needed",html,"text/html", "utf-8", "");
			return;
		}

		loadMoreImages(images, photosLoadStartPoint, numberOfPhotosToLoad);

		tpl.parse("main");
		// The asset base URL lets the template refer to files under android_asset.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		firstLoad = false;
	}

	/**
	 * Adds one image block per index in startPoint up to startPoint+numberOfPhotos, exclusive. A
	 * photo flagged in the user database is skipped. An index that fails to read, including one
	 * past the end of the array, is logged and skipped. Values are HTML-encoded before they go
	 * into the template. Example: with 60 photos, the second page starts at 30 with 12 to load and
	 * covers indices 30 to 41.
	 */
	public void loadMoreImages(JSONArray images, int startPoint, int numberOfPhotos){
		for (int i = startPoint; i < startPoint+numberOfPhotos; i++) {
			try {

				JSONObject obj = images.getJSONObject(i);
				if(UserDatabase.isPhotoFlagged(this, obj.getString("full_image")))
				{
					continue;
				}
				tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
				tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
				tpl.parse("main.image");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Adds the field rather than the parameter, but the caller passes the same value.
		numberOfPhotosLoaded += numberOfPhotosToLoad;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText("Photo Gallery");
		actionBar.setOnItemPressedListener(this);    
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.ic_menu_camera));
		setTimedAction("Photos");
		firstLoad = true;
		// The gallery is only fetched when a network is active; without one, or when the fetch
		// fails, a non-cancelable dialog offers only closing the screen.
		if(connectivityCheck()){
			setupPhotoGallery();
		}
		if(jsonString == null){
			new AlertDialog.Builder(this).setMessage(SyncEngine.localizeString(this,"You must have a working Edge, 3G, or Wifi connection to view pictures"))
			.setTitle(SyncEngine.localizeString(this,"No Internet Connection")).setCancelable(false).setPositiveButton(SyncEngine.localizeString(this,"Dismiss"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).create().show();

		}



	}

	private boolean connectivityCheck(){
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// Counts as online only when there is an active network that is both connected and
		// available.
		if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
			return false;
		}
		return true;
	}



	private static final int SELECT_PICTURE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// SELECT_PICTURE marks the result of the picker started by action bar button 1.
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				Intent i = new Intent(this, UploadPicture.class);
				i.putExtra(Intent.EXTRA_STREAM, selectedImageUri);
				startActivity(i);
			}
		}
	}


	/**
	 * Button 0 (sync) restarts this screen so the list is fetched again. Button 1 (camera) opens a
	 * chooser for any image type.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		if(index == 0){
			Intent i = new Intent(this, Photos.class);
			startActivity(i);
			finish();
		}
		else if(index == 1){
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(i,"Select Picture"), SELECT_PICTURE);
		}
	}

	/**
	 * Parses jsonString again and returns the caption of the first image whose full_image equals
	 * url, or null when none matches.
	 */
	public String getPhotoCaption(String url){
		String caption = null;
		JSONObject json = null; 
		JSONArray images = null;
		try {
			json = new JSONObject(jsonString);
			images = json.getJSONArray("images");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		for (int i = 0; i < images.length(); i++) {
			try {
				JSONObject obj = images.getJSONObject(i);

				if(obj.getString("full_image").equals(url)){
					caption = obj.getString("caption");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return caption;
	}


	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url){
		// Every URL handled here returns true, so the WebView does not load it itself.
		boolean result = true;
		String caption = getPhotoCaption(url);
		if(url.equals("nextpage://")){
			int numberOfPhotosRemaining = numberOfPhotos - numberOfPhotosLoaded;
			// Example: with 60 photos, after the first page of 30 the remainder is 30. The next
			// page then starts at 30 with 12 photos, and numberOfPhotosLoaded becomes 42.
			if(numberOfPhotosRemaining>=12){
				photosLoadStartPoint = numberOfPhotosLoaded;
				System.out.println("photo start point: " + photosLoadStartPoint);
				System.out.println("photos loaded: " + numberOfPhotosLoaded);
				numberOfPhotosToLoad = 12;
				setupPhotoGallery();
			}
			else if(numberOfPhotosRemaining>0 && numberOfPhotosRemaining<12){
				photosLoadStartPoint = numberOfPhotosLoaded;
				numberOfPhotosToLoad = numberOfPhotosToLoad + numberOfPhotosRemaining;
				setupPhotoGallery();
			}
		}
		else if(url.endsWith(".jpg")){
			Intent i = new Intent(this, Photo.class);
			i.putExtra("img", url);
			i.putExtra("caption", caption);
			startActivity(i);
		}
		else{
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}
}
