/*
 * Links this device to an online account for multi-device sync through a server web page, then
 * resets the local sync state. onCreate loads the attendee device login page with cookies,
 * caching, history and saved form data turned off. When that page navigates to a URL whose scheme
 * equals the fm_shortcode string resource, shouldOverrideUrlLoading reads the email and password
 * from its query. If they match the stored online credentials it shows an already-set-up dialog;
 * otherwise it calls the link service. The outcome goes back to the caller as RESULT_OK or
 * RESULT_FIRST_USER before the activity finishes.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiDeviceSync extends HTMLView {
	Context ctx;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Multi Device Sync"));
		ctx = this;
		// The page address is built from SyncEngine's server host and the app's abbreviation.
		webView.loadUrl("https://" + SyncEngine.getServerUrl() + "/" + SyncEngine.abbreviation(this) + "/attendee/device_login");
		
		/* Reset browser session */
		CookieManager.getInstance().setAcceptCookie(false);
		
		// Turning off caching and clearing history, cache and form data keeps earlier login pages
		// and typed entries from being reused or offered again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
	}
	/**
	 * Returning true stops the WebView from loading the URL; URLs with any other scheme return
	 * false and load normally.
	 */
	protected boolean shouldOverrideUrlLoading(WebView v, String url) {
		Uri uri = Uri.parse(url);
		if(uri != null) {
			if(uri.getScheme().equals(getString(R.string.fm_shortcode))) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				
				// Parse query and put in map
				String query = uri.getQuery();
				if(query != null) {
					String[] parts = query.split("&");
					for(String p : parts) {
						String[] pparts = p.split("=");
						if(pparts.length > 1)
							parameters.put(pparts[0], Uri.decode(pparts[1]));
						else
							parameters.put(pparts[0], null);
					}
				}
				
				String email = parameters.get("email");
				String password = parameters.get("password");
				
				// Check stored email/username to make sure user doesn't try to link same device again.
				SharedPreferences prefs = getSharedPreferences("Prefs", 0);
				// Missing stored values default to the empty string, so a device with nothing
				// stored goes on to the link service unless both parameters are empty.
				if(((String)prefs.getString("OnlineUsername", "")).equals(email) && ((String)prefs.getString("OnlinePassword", "")).equals(password)) {
					// Show dialog explaining that device is already set up for mds
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SyncEngine.localizeString(this, "multiDeviceSyncAlreadySetup", "Device previously set up"));
					builder.setMessage(SyncEngine.localizeString(this, "multiDeviceSyncAlreadySetupMessage", "You have previously set up this device for multi device sync."));
					
					// Listen for negative button.
					builder.setNegativeButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					// Show the dialog.
					builder.show();
					return true;
				}
				else {
					// email and password are percent-encoded again here because they were decoded
					// while the query was parsed.
					String syncUrl = "https://m.linkservice.example/" + SyncEngine.abbreviation(ctx) + "/android/linkAccount?device_id=" + 
							android.provider.Settings.System.getString(getContentResolver(), 
	                     android.provider.Settings.Secure.ANDROID_ID) + "&install_id=" + Installation.id(this) + "&username=" + Uri.encode(email) + "&password=" + Uri.encode(password);
					// Starts as failure, so a connection, read or JSON exception counts as a
					// failed link.
					boolean error = true;
					try {
						HttpURLConnection c = (HttpURLConnection) (new URL(syncUrl)).openConnection();
						c.setConnectTimeout(30000);
						c.setReadTimeout(60000);
						c.setRequestMethod("GET");
						c.addRequestProperty("Content-Type", "application/json");
						c.setDoInput(true);
						c.connect();
						StringBuilder b = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
						String oneLine;
						while((oneLine = reader.readLine()) != null) {
							b.append(oneLine).append('\n');
						}
						System.out.println(b.toString());
						JSONObject obj = new JSONObject(b.toString());
						// A response without an error field also counts as a failure.
						error = obj.optBoolean("error", true);
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					if(!error) {
						// Success
						// Update stored username and password
						SharedPreferences.Editor prefsEditor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
						prefsEditor.putString("OnlineUsername", email);
						prefsEditor.putString("OnlinePassword", password);
						prefsEditor.commit();
						
						// Set sync indexes to 0.
						prefsEditor = prefs.edit();
						prefsEditor.putInt("SSI", 0);
						prefsEditor.putInt("EI", 0);
						prefsEditor.commit();
						
						// Delete rows in local DB from online source
						UserDatabase.getDatabase(this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
						UserDatabase.getDatabase(this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
						UserDatabase.getDatabase(this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
						
						setResult(RESULT_OK);
						finish();
						return true;
					}
					else {
						// Failure
						setResult(RESULT_FIRST_USER);
						finish();
					}
				}
			}
		}
		return false;
	}
}
