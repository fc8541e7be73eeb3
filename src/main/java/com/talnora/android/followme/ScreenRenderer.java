/*
 * Renders one named app screen, described by a JSON record, as generated HTML inside the inherited
 * WebView, then keeps that page current by loading javascript: URLs that run jQuery against
 * element ids and classes. reload finds the screen JSON and hands it to loadHTMLForScreen. That
 * method walks the screen's "content" blocks and lets a nested static builder for each block type
 * append markup to one StringBuilder. The same builders also emit update scripts that replace the
 * inner HTML of those elements, used by onResume, updateContent and the timers that onStart
 * creates and onStop cancels. The counters and block fields set during rendering decide which of
 * those updates run later, so a render must come before any update. Around this sit action bar
 * buttons, push registration, exhibitor account linking, profile reminders and PDF link handling.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives action bar presses in onItemPressed, download changes in downloadsChanged and push
 * message notices in pushMsgReceived. The push delegate is set in onResume and removed in onPause.
 * The download listener is added when a PDF link is tapped and removed in onStop.
 */
public class ScreenRenderer extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, GCMIntentService.Delegate {
	/**
	 * Current screen definition. reload replaces it only when it finds a record, and every block
	 * builder and update reads its "templates" object from here.
	 */
	private JSONObject screen;
	/**
	 * Taken from the intent's "name" extra. It is the key for the screens table and the show
	 * record lookups, and the values "dashboard" and "aboutShow" switch on extra behaviour.
	 */
	private String screenName;
	/**
	 * Item limit of the recentActivity block (default 3). Zero means the rendered page has no such
	 * block, so onResume and updateContent skip the activity refresh.
	 */
	private int visibleActivityCount;
	/**
	 * Set when a syncNotice block is rendered. onStart only starts the periodic server update
	 * check when it is non-null.
	 */
	private JSONObject syncAvailableBlock;
	/**
	 * Cleared at the start of each render and set by a bannerAd block. When it is non-null,
	 * onStart schedules banner rotation.
	 */
	private JSONObject bannerAdBlock;
	private JSONObject buttonGridBlock;
	/**
	 * Item limit of the recentAlerts block (default 3). Zero skips the alerts refresh.
	 */
	private int visibleAlertsCount;
	/**
	 * Both timers are created in onStart and are cancelled and set to null in onStop, so each
	 * start gets fresh ones.
	 */
	private Timer syncCheckTimer;
	private Timer bannerRefreshTimer;
	/**
	 * Row id of the newest visible alert, read again after each render or refresh of alert
	 * content.
	 */
	private long lastAlertId;
	private long lastScheduleId;
	private int visibleScheduleCount;
	/**
	 * Maps each chunk id emitted for an html block containing %% markers to that block's
	 * unlocalized content. It is rebuilt on every render.
	 */
	private HashMap<String,String> localizedHtmlChunks;
	/**
	 * Numbers those chunks from 1 within a render, giving the ids chunk_1, chunk_2 and so on.
	 */
	private int htmlChunkCtr;
	/**
	 * Lazily filled by isDevDevice. Because it is static, it is built once per process.
	 */
	private static ArrayList<String> devDeviceIds;
	/**
	 * Language preference read in onCreate. It is static so the nested static builders can pass it
	 * to translation lookups.
	 */
	static String language;
	/**
	 * URLs of PDFs whose download this screen started. It is recreated on each onResume, and
	 * downloadsChanged opens and removes a URL once its download completes.
	 */
	private ArrayList<String> requestedDocuments;
	
	/**
	 * Turns a button image name into a URL string for an img tag. A bare name without "://" is
	 * first looked up as a bundled screen image, and if there is none it gets the remote screens
	 * directory as prefix. A remote URL is then swapped for its locally cached copy when one
	 * exists. Otherwise the remote URL is used as is and a cache fill is requested, so a later
	 * render can use the local file. For example, "badge_white.png" with no bundled image becomes
	 * the remote path and loads over the network until it is cached.
	 */
	private static String URLForImage(Context ctx, String imageName) {
		Uri imageUri = null;
		if (!imageName.contains("://")) {
			imageUri = ImageCaching.screenImageUri(ctx, imageName);
			if (imageUri == null) {
				imageName = "http://static.vendor.example/screens/" + imageName;
			}
		}
		if (imageUri == null) {
			imageUri = ImageCaching.localURLForURL(ctx, imageName, false);
			if (imageUri == null) {
				imageUri = Uri.parse(imageName);
				ImageCaching.cacheURL(ctx, imageName, null);
			}
		}
		return (imageUri != null)?imageUri.toString():Uri.parse(imageName).toString();
	}

	/**
	 * Returns false only when onlyIfNeeded is set and the found screen has the same version as the
	 * shown one. Otherwise it re-renders, or finishes the activity when no definition exists, and
	 * returns true. Lookup order: the screens table row translated for the current language, then
	 * the show record's "screens" array, then the bundled raw dashboard, for "dashboard" only.
	 */
	public boolean reload(boolean onlyIfNeeded) {
		JSONArray screens = SyncEngine.getShowRecord(this).optJSONArray("screens");
		JSONObject newScreen = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{screenName});
		if (c.moveToFirst()) {
			try {
				// A parse failure leaves newScreen null so that the later sources are tried.
				newScreen = new JSONObject(Utils.getScreenTranslation(this, screenName, c.getString(0), language));
			} catch (JSONException e) {}
		}
		c.close();
		if (screens != null && newScreen == null) {
			// The loop does not stop at the first match, so when several entries share the name,
			// the last one is used.
			for (int i = 0; i < screens.length(); i++) {
				JSONObject screen = screens.optJSONObject(i);
				if (screen.optString("name").equals(screenName)) {
					// Passing null as the source asks only for a stored translation. A null result
					// or a parse failure keeps the untranslated entry.
					String translatedScreen = Utils.getScreenTranslation(this, screenName, null, language);
					if (translatedScreen == null) {
						newScreen = screen;
					} else {
						try {
							newScreen = new JSONObject(translatedScreen);
						} catch (Exception e) {
							e.printStackTrace();
							newScreen = screen;
						}
					}
				}
			}
		}
		if (newScreen == null && "dashboard".equals(screenName)) {
			try {
				newScreen = new JSONObject(Utils.readRawTextFile(this, R.raw.dashboard));
			} catch (JSONException e) {}
		}
		// Finishing returns true, so updateContent does not go on to inject scripts into a screen
		// that has no definition.
		if (newScreen == null) {
			finish();
			return true;
		} else if (onlyIfNeeded && newScreen != null && screen != null && (newScreen.optInt("version", 0) == screen.optInt("version", 0))) {
			// A missing "version" counts as 0 on either side. For example, shown version 4 and
			// found version 4 return false here, while found version 5 falls through and
			// re-renders.
			return false;
		}
		// Must be assigned before loadHTMLForScreen, which reads this field.
		screen = newScreen;
		loadHTMLForScreen();
		return true;
	}

	/**
	 * Defines the page's updateBadge helper, used by the alert refresh script. A count of 0 or
	 * less hides the element whose id is name + "_badge", and any positive count shows it with
	 * that number. The button grid emits ids of that form, so updateBadge('alerts', 2) marks the
	 * alerts button with 2.
	 */
	private String sharedJavascript() {
		return "<script type=\"text/javascript\">"
			+ "function updateBadge(name, count) { if (count <= 0) { $('#' + name + '_badge').hide(); } else { $('#' + name + '_badge').show(); $('#' + name + '_badge').text(count); } }"
			+ " </script>";
	}

	void loadHTMLForScreen() {
		// Per-render state is reset first, so the counts and block references reflect only the
		// blocks of the screen being drawn now.
		htmlChunkCtr = 0;
		localizedHtmlChunks = new HashMap<String,String>();
		bannerAdBlock = null;
		buttonGridBlock = null;
		visibleActivityCount = 0;
		visibleAlertsCount = 0;
		visibleScheduleCount = 0;
		actionBar.setText(screen.optString("title"));
		StringBuilder html = new StringBuilder();
		html.append("<html>");
		String css = screen.optString("css");
		// Every [[name]] token in the CSS is replaced by the URL of the matching entry in
		// "resources". The local cached copy is used when present; otherwise the remote URL is
		// used and a cache fill is requested. For example, a resource "bg" turns [[bg]] into a
		// local file URL once it is cached.
		if (css != null && css.length() > 0 && screen.has("resources")) {
			JSONObject resources = screen.optJSONObject("resources");
			if (resources != null && resources.names() != null) {
				JSONArray names = resources.names();
				for (int i = 0; i < names.length(); i++) {
					final String name = names.optString(i);
					final String url = resources.optString(name);
					Uri uri = ImageCaching.localURLForURL(this, url, false);
					if (uri == null) {
						ImageCaching.cacheURL(this, url, null);
						uri = Uri.parse(url);
					}
					css = css.replaceAll("\\[\\[" + name + "\\]\\]", uri.toString());
				}
			}
		}
		html.append("<head>");
		html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\" />");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		html.append("<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script>");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/dashboard.css\"/>");
		html.append("<style type=\"text/css\">");
		html.append(css);
		html.append("</style>");
		html.append(sharedJavascript());
		html.append("</head>");
		html.append("<body>");
		// Buttons are added in the order left button, dashboard search, right button, and
		// onItemPressed relies on this order to map indexes. Only the images sync.png and
		// settings_small.png produce a button, and both go on the right side.
		actionBar.clearButtons();
		if (screen.has("leftButton")) {
			JSONObject button = screen.optJSONObject("leftButton");
			if (button.has("image")) {
				String imageName = button.optString("image");
				if ("sync.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				} else if ("settings_small.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
		if (screenName.equals("dashboard")) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
		}
		if (screen.has("rightButton")) {
			JSONObject button = screen.optJSONObject("rightButton");
			if (button.has("image")) {
				String imageName = button.optString("image");
				if ("sync.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				} else if ("settings_small.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
		JSONArray blocks = screen.optJSONArray("content");
		// Block order in "content" is page order, and block types not listed below are skipped.
		for (int blockCtr = 0; blockCtr < blocks.length(); blockCtr++) {
			JSONObject block = blocks.optJSONObject(blockCtr);
			String type = block.optString("type");
			if ("syncNotice".equals(type)) {
				syncAvailableBlock = block;
				SyncAvailableBlock.appendHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("bannerAd".equals(type)) {
				bannerAdBlock = block;
				BannerAdBlock.appendHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("recentAlerts".equals(type)) {
				// Recording the count makes onResume and updateContent refresh this list later.
				// The newest alert id is captured at render time.
				visibleAlertsCount = block.optInt("count", 3);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				RecentActivityBlock.appendAlertsHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("upcomingSchedule".equals(type)) {
				UpcomingScheduleBlock.appendScheduleHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("recentMessages".equals(type)) {
				RecentActivityBlock.appendMessagesHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("recentActivity".equals(type)) {
				visibleActivityCount = block.optInt("count", 3);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				RecentActivityBlock.appendActivityHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("buttonGrid".equals(type)) {
				buttonGridBlock = block;
				ButtonGridBlock.appendButtonGridHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			} else if ("html".equals(type)) {
				String content = block.optString("content");
				// Same resource-token substitution as for the CSS, applied to each html block.
				if (content != null && content.length() > 0 && screen.has("resources")) {
					JSONObject resources = screen.optJSONObject("resources");
					if (resources != null && resources.names() != null) {
						JSONArray names = resources.names();
						for (int i = 0; i < names.length(); i++) {
							final String name = names.optString(i);
							final String url = resources.optString(name);
							Uri uri = ImageCaching.localURLForURL(this, url, false);
							if (uri == null) {
								ImageCaching.cacheURL(this, url, null);
								uri = Uri.parse(url);
							}
							content = content.replaceAll("\\[\\[" + name + "\\]\\]", uri.toString());
						}
					}
				}
				// Content with %% markers is rendered localized inside a div with a generated id,
				// and the raw content is kept under that id. For instance, the second such block
				// on a screen becomes chunk_2. Content without markers is appended unchanged.
				if (content.contains("%%")) {
					htmlChunkCtr++;
					final String chunkId = "chunk_" + Integer.toString(htmlChunkCtr);
					localizedHtmlChunks.put(chunkId, content);
					html.append("<div id=\"" + chunkId + "\">");
					html.append(SyncEngine.localizeString(this, content));
					html.append("</div>");
				} else {
					html.append(content);
				}
			}
		}
		html.append("</body>");
		html.append("</html>");
		// Uses the asset directory as base, so relative references in block markup resolve against
		// the bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8", "");
		// Push registration and the profile reminder run after every dashboard render, including
		// re-renders from reload. The aboutShow title is set after the generic title, so it
		// overrides it.
		if (screenName.equals("dashboard")) {
			registerForGCM();
			handleProfileStuff();
		} else if (screenName.equals("aboutShow")) {
			actionBar.setText(SyncEngine.localizeString(this, "About this Show"));
		}
	}
	
	/**
	 * checkDevice and checkManifest throw when the device or manifest cannot use GCM, and the
	 * catch turns that into a printed stack trace. An empty registration id starts registration
	 * with the given sender id. An existing id is stored in the private "GCM" preferences under
	 * "id", committed only when it differs from the stored one.
	 */
	private void registerForGCM() {
		try {
			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());
			final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			if (regId.equals("")) {
				GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
			} else {
				SharedPreferences gcmPrefs = getSharedPreferences("GCM", MODE_PRIVATE);
				if (!regId.equals(gcmPrefs.getString("id", ""))) {
					SharedPreferences.Editor editor = gcmPrefs.edit();
					editor.putString("id", regId);
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onDestroy() {
		// GCMRegistrar's cleanup is called only while the device is registered.
		if (GCMRegistrar.isRegistered(getApplicationContext())) {
			GCMRegistrar.onDestroy(getApplicationContext());
		}
		super.onDestroy();
	}

	/**
	 * The language must be read before reload, because screen and alert translations use it. The
	 * intent must carry extras with a "name" string, and reload(false) renders without comparing
	 * versions.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		language = getSharedPreferences("Prefs", MODE_PRIVATE).getString("language", null);
		actionBar.setOnItemPressedListener(this);
		screenName = getIntent().getExtras().getString("name");
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		reload(false);
		try
		{
			// Loading AsyncTask here initialises the class on the main thread. On older platform
			// versions its internal handler binds to the thread that first loads it, so this keeps
			// the Update task's onPostExecute on the UI thread.
			Class.forName("android.os.AsyncTask");
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		// A pending exhibitor link is a stored email and token pair. Both keys are removed and
		// committed before any dialog appears, so each stored pair prompts at most once, whether
		// the user confirms or cancels.
		final SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
		if (settings.contains("linkExhibitorAccEmail") && settings.contains("linkExhibitorAccToken")) {
			final SharedPreferences.Editor editor = settings.edit();
			final ScreenRenderer renderer = this;
			final String email = settings.getString("linkExhibitorAccEmail", null);
			final String token = settings.getString("linkExhibitorAccToken", null);
			editor.remove("linkExhibitorAccEmail");
			editor.remove("linkExhibitorAccToken");
			editor.commit();
			// A non-empty linkedStaffId switches the prompt to a warning about replacing the
			// current account. Both dialogs call linkExhibitor only from OK.
			if (settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0) {
				new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelated data."))
					.setTitle(SyncEngine.localizeString(this, "Warning"))
					.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							linkExhibitor(renderer, email, token);
						}
					})
					.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			} else {
				new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "Do you want to link this device to your exhibitor account?"))
					.setTitle(SyncEngine.localizeString(this, "Confirm"))
					.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							linkExhibitor(renderer, email, token);
						}
					})
					.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}			
		}
	}
	
	/**
	 * Sends the device's ANDROID_ID, the installation id, and the URL-encoded email and token as
	 * query parameters of a POST with an empty form body. Only status 200 is parsed: the body is
	 * read line by line with newlines restored and parsed as JSON, and a true "error" shows the
	 * invalid-credentials toast. On success the email is saved, meeting data is wiped and the
	 * launch screen starts with a forced, undelayed sync. Other status codes show a generic toast,
	 * and exceptions are only printed.
	 */
	private void linkExhibitor(Context ctx, String email, String token) {
		String urlString = "https://m.vendor.example/" + SyncEngine.abbreviation(this) + "/staff/linkAccount?device_id=" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+ "&install_id=" + Installation.id(ctx) + "&email=" + URLEncoder.encode(email) + "&token=" + URLEncoder.encode(token);
        HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlString);
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder b = new StringBuilder();
				while (true) {
					String oneLine = stream.readLine();
					if (oneLine == null) {
						break;
					}
					b.append(oneLine).append('\n');
				}
				final String jsonString = b.toString();
				final JSONObject jsonResponse = new JSONObject(jsonString);
				System.out.println(jsonResponse.toString(3));
				if (jsonResponse.optBoolean("error")) {
					Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Invalid email address or password"), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Your account has been linked successfully"), Toast.LENGTH_SHORT).show();
				final SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putString("linkedStaffEmail", email);
				editor.commit();
				UserDatabase.logAction(ctx, "Linking staff account");
				// Meeting tables and meeting-linked messages are deleted so the forced sync
				// rebuilds them for the newly linked account. User messages with no meeting id are
				// kept.
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetings WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingResponses WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingComments WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingAttendees WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
				final Intent i = new Intent(ctx, LaunchScreen.class);
				i.putExtra("force_sync", true);
				i.putExtra("no_delay", true);
				// NEW_TASK allows starting the activity from a plain Context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this screen as the push delegate while it is in the foreground. A pending update
	 * flag is consumed by exactly one Update task and then cleared. requestedDocuments is
	 * recreated, so a PDF whose download began before the screen left the foreground is not opened
	 * automatically on return.
	 */
	protected void onResume() {
		super.onResume();
		GCMIntentService.setDelegate(this);
		if (GCMIntentService.updateAvailable) {
			new Update().execute(this);
			GCMIntentService.updateAvailable = false;
		}
		requestedDocuments = new ArrayList<String>();
		// Refreshes alert, activity and schedule content in one javascript: URL, but only when the
		// last render found alert or activity blocks.
		if ((visibleAlertsCount > 0) || (visibleActivityCount > 0) || (visibleScheduleCount > 0)) {
			StringBuilder updateJs = new StringBuilder();
			updateJs.append("javascript:");
			if ((visibleAlertsCount > 0) || (visibleActivityCount > 0)) {
				if (visibleActivityCount > 0) {
					RecentActivityBlock.appendActivityUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleActivityCount, updateJs);
				}
				if (visibleAlertsCount > 0) {
					RecentActivityBlock.appendAlertsUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleAlertsCount, updateJs);
				}
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			// Appended inside this branch, it rewrites #schedule. When the page has no schedule
			// block, the selector matches nothing.
			UpcomingScheduleBlock.appendUpdateJsForBlock(this, screen.optJSONObject("templates"), 1, updateJs);
			// Loads the script only when something was appended after the prefix.
			if (updateJs.length() > "javascript:".length()) {
				webView.loadUrl(updateJs.toString());
			}
		}
		if (SyncEngine.isFeatureEnabled(this, "screenReaderOrientationLock", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		// The alertsUpdated flag forces a full re-render and is then cleared, so it triggers once.
		if (prefs.getBoolean("alertsUpdated",false)) {
			reload(false);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("alertsUpdated", false);
			editor.commit();
		}
		Utils.clearNotifications(this);
		// Removes any stored booth selection each time the screen returns to the foreground.
		prefs.edit().remove("selectedBooth").commit();
	}
	
	/**
	 * True only when there is an active network that reports itself both connected and available.
	 */
	private boolean connectivityCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null || !(i.isConnected()) || !(i.isAvailable())) {
			return false;
		}
		return true;
	}
	
	protected void onStart() {
		super.onStart();
        // Starts timing under "Screen: " plus the screen name, and onStop stops the same key.
        UserDatabase.timeAction(this, "Screen: " + screenName);
		if (bannerAdBlock != null) {
			// A TimerTask runs on the timer's own thread, so the work is posted to a Handler
			// created here on the main thread before the WebView is touched. Delay and period both
			// equal bannerRefreshPeriod seconds times 1000. With 30, the banner first rotates
			// after 30000 ms and then every 30000 ms.
			bannerRefreshTimer = new Timer();
			final Handler handler = new Handler();
			bannerRefreshTimer.schedule(new TimerTask() {
				@Override
				public void run() { 
					handler.post(new Runnable() {
						@Override
						public void run() {
							StringBuilder updateJs = new StringBuilder();
							updateJs.append("javascript:");
							BannerAdBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), bannerAdBlock, updateJs);
							webView.loadUrl(updateJs.toString());
						}
					});
				}
			}, SyncEngine.bannerRefreshPeriod(this) * 1000L, SyncEngine.bannerRefreshPeriod(this) * 1000L);
		}
		if (syncAvailableBlock != null) {
			// Connectivity is checked once per start. If the device is offline now, no server
			// check runs until the next onStart.
			if (connectivityCheck()) {
				syncCheckTimer = new Timer();
				final Handler handler = new Handler();
	
				// The first check waits sponsor_resume_duration seconds (default 1.5) times 1000,
				// plus 5000 ms. It then repeats every versionCheckTime seconds (default 600). With
				// both defaults, the first check comes after 6500 ms and then every 600000 ms.
				syncCheckTimer.schedule(new TimerTask() {
					@Override
				    public void run() {
						handler.post(new Runnable() {
							@Override
				            public void run() {
				                StringBuilder updateJs = new StringBuilder();
				                updateJs.append("javascript:");
				                try {
				                	// When the server reports updates, the notice is shown and the
				                	// right-side sync button turns red. Otherwise the notice is
				                	// hidden and the normal icon is restored.
				                	if (SyncEngine.serverHasUpdates(ScreenRenderer.this)) {
				                		SyncAvailableBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), true, updateJs);
				                		runOnUiThread(new Runnable() {
				                			public void run() {
				                				refreshIcons(true);
				                			}
				                		});
				                	} else {
				                		SyncAvailableBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), false, updateJs);
				                		runOnUiThread(new Runnable() {
				                			public void run() {
				                				refreshIcons(false);
				                			}
				                		});
				                	}
				                } catch (Exception e) {
				                	// A failed check leaves the notice as it was, but the banner
				                	// update below is still appended and loaded.
				                	System.out.println("Unable to check version on server");
				                }
				                // BannerAdBlock does not read the block argument, so this also
				                // rotates #banner when bannerAdBlock is null.
				                BannerAdBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), bannerAdBlock, updateJs);
				                webView.loadUrl(updateJs.toString());
				            }
					    });
	
				    }
				}, (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000) + 5000, (long)(SyncEngine.positiveFloatNamed(this, "versionCheckTime", 600) * 1000));
			}
		}
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		// The unlinked flag is cleared before the dialog shows, so the notice appears once per
		// unlink.
		if (prefs.getBoolean("unlinked", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("unlinked", false);
			editor.commit();
			new AlertDialog.Builder(this)
				.setMessage(SyncEngine.localizeString(this, "The existing exhibitor staff account has been unlinked from this device"))
				.setTitle(SyncEngine.localizeString(this, "Unlinked"))
				.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}
	}
	
	/**
	 * Rebuilds the action bar in the same order as loadHTMLForScreen, so onItemPressed indexes
	 * stay valid. Only a sync image on the right button switches to the red variant when
	 * serverHasUpdates is true. A sync image on the left button keeps the normal icon.
	 */
	protected void refreshIcons(boolean serverHasUpdates) {
		actionBar.clearButtons();
		if (screen.has("leftButton")) {
			JSONObject button = screen.optJSONObject("leftButton");
			if (button.has("image")) {
				String imageName = button.optString("image");
				if ("sync.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				} else if ("settings_small.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
		if (screenName.equals("dashboard")) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
		}
		if (screen.has("rightButton")) {
			JSONObject button = screen.optJSONObject("rightButton");
			if (button.has("image")) {
				String imageName = button.optString("image");
				if ("sync.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(serverHasUpdates ? R.drawable.sync_red : R.drawable.sync_ab));
				} else if ("settings_small.png".equals(imageName)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
	}

	protected void onPause() {
		super.onPause();
		// Clears the push delegate set in onResume, so push messages are no longer routed to this
		// paused screen.
		GCMIntentService.removeDelegate();
	}

	protected void onStop() {
		super.onStop();
        UserDatabase.stopTimingAction(this, "Screen: " + screenName);
		// Cancelling stops further runs of both timers, and nulling them lets onStart create new
		// ones. The download listener added when a PDF link was tapped is removed here as well.
		if (bannerRefreshTimer != null) {
			bannerRefreshTimer.cancel();
			bannerRefreshTimer = null;
		}
		if (syncCheckTimer != null) {
			syncCheckTimer.cancel();
			syncCheckTimer = null;
		}
		DownloadsManager.removeListener(this);
	}

	/**
	 * Called after the Update task. When reload(true) re-rendered or finished, nothing more is
	 * done. When the screen version is unchanged, only the activity and alert lists are refreshed
	 * in place.
	 */
	void updateContent() {
		if (!reload(true)) {
			StringBuilder updateJs = new StringBuilder();
			updateJs.append("javascript:");
			if (visibleActivityCount > 0) {
				RecentActivityBlock.appendActivityUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleActivityCount, updateJs);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			if (visibleAlertsCount > 0) {
				RecentActivityBlock.appendAlertsUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleAlertsCount, updateJs);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			if (buttonGridBlock != null) {
			}
			webView.loadUrl(updateJs.toString());
		}
	}

	/**
	 * A bare target is turned into a URL with the app's own scheme, taken from the fm_shortcode
	 * string resource, so "events" becomes that scheme followed by "://events". Targets that
	 * already hold "://" are launched unchanged.
	 */
	public void openTarget(String target) {
		String url = target;
		if (!url.contains("://")) {
			url = getString(R.string.fm_shortcode) + "://" + target;
		}
		FMUriLauncher.launchUri(this, Uri.parse(url));
	}
	
	/**
	 * Maps a button index back to its target using the order left, search, right. With a left
	 * button, index 0 opens it and the index shifts down by one. On a dashboard with both buttons,
	 * presses 0, 1 and 2 become left, then search at shifted 0, then right at shifted 1. On other
	 * screens the right button sits at shifted 0. Search reacts only while dashboardSearchButton
	 * is enabled.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		if (screen.has("leftButton")) {
			if (index == 0) {
				String target = screen.optJSONObject("leftButton").optString("target");
				openTarget(target);
			}
			index--;
		}
		if (screen.has("rightButton")) {
			if (index == (screenName.equals("dashboard") ? 1 : 0)) {
				String target = screen.optJSONObject("rightButton").optString("target");
				openTarget(target);
			}
		}
		if (screenName.equals("dashboard") && SyncEngine.isFeatureEnabled(this, "dashboardSearchButton", true)) {
			if (index == 0) {
				onSearchRequested();
			}
		}
		index--;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void handleProfileStuff() {
		// Reminder interval in hours. leadsNagTime is in minutes (default 360, giving 6) and is
		// divided with integer division, so 90 minutes gives 1 hour. Without a features object the
		// interval stays 12.
		JSONObject features = SyncEngine.getShowRecord(getApplicationContext()).optJSONObject("features");
		int hoursBetweenNag = 12;
		if (features != null) {
			hoursBetweenNag = (int) (features.optLong("leadsNagTime", 360) / 60);
		}
		long diffInMs = -1;
		Date lastSync;
		SharedPreferences settings = getSharedPreferences("Profile", MODE_PRIVATE);
		String lastSyncString = settings.getString("lastnag", null);
		// The last reminder time is stored in two formats, and the Date.toString text is tried
		// first. A null or unparsable text throws IllegalArgumentException and falls back to the
		// stored milliseconds.
		Long lastSyncLong = settings.getLong("lastProfileNag", 0);
		if (lastSyncString != null || lastSyncLong != 0) {
			try {
				lastSync = new Date(lastSyncString);
			} catch (IllegalArgumentException e) {
				lastSync = new Date(lastSyncLong);
			}
			diffInMs = new Date().getTime() - lastSync.getTime();
		}
		// Reminds when there was no earlier reminder (diff -1) or when more than the interval has
		// passed; with 6 hours, that is more than 21600000 ms. A filled profile or a development
		// device returns without saving a time, so the check repeats on every dashboard render.
		if (diffInMs == -1 || diffInMs > (1000 * 60 * 60 * hoursBetweenNag)) {
			if (MyProfile.profileFilledOut(this) || isDevDevice(this)) {
				return;
			}
			// The time is saved before the dialogs, so a new reminder period starts even if
			// neither feature below is enabled and nothing is shown.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastnag", new Date().toString());
			editor.putLong("lastProfileNag", new Date().getTime());
			editor.commit();
			// leadsRequireProfile shows a non-cancellable dialog whose only button opens My
			// Profile. Otherwise the leads feature shows one that can be dismissed with Not Now.
			if (SyncEngine.isFeatureEnabled(this, "leadsRequireProfile", false)) {
				final ScreenRenderer renderer = this;
				new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "Your Profile"))
					.setMessage(SyncEngine.localizeString(this, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
					.setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myp = new Intent(renderer, MyProfile.class);
							startActivity(myp);
						}})
					.setCancelable(false)
					.create()
					.show();
			} else if (SyncEngine.isFeatureEnabled(this, "leads", false)) {
				final ScreenRenderer renderer = this;
				new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "Your Profile"))
					.setMessage(SyncEngine.localizeString(this, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
					.setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myp = new Intent(renderer, MyProfile.class);
							startActivity(myp);
						}})
					.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}})
					.setCancelable(false)
					.create()
					.show();
			}
		}
	}

	/**
	 * PDF links are detected by the last dot-separated part of the final path segment, compared
	 * case-insensitively; for a segment "guide.PDF", the name passed on is "guide". With a PDF
	 * viewer installed, they are opened or downloaded; otherwise a toast appears. In both cases
	 * false is returned without calling the superclass.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String segment = uri.getLastPathSegment();
        if (segment != null) {
	        String[] parts = segment.split("\\.");
	        String extension = parts[parts.length - 1];
	        if (extension.toLowerCase().equals("pdf")) {
	        	if (canDisplayPdf(this)) {
	        		DownloadsManager.addListener(this);
	        		handleDocument(parts[parts.length - 2], url);
	        	} else {
					Toast.makeText(this, SyncEngine.localizeString(this, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();	        		
	        	}            	
	            return false;
	        }
        } else {
        	// URLs without a path segment, such as the app-scheme hosts below, are checked here.
        	// When profile publishing is enabled, the first people link shows the explanation
        	// dialog instead of navigating and records that it was shown.
        	if (uri.getScheme().equals(getString(R.string.fm_shortcode)) && uri.getHost().equals("people") && !getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("attendeeToastDisplayed", false) && SyncEngine.isFeatureEnabled(this, "friendsAllowPublish", false)) {
        		showAttendeeDialog(this);
        		SharedPreferences.Editor e = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        		e.putBoolean("attendeeToastDisplayed", true);
        		e.commit();
        		return true;
        	} else if (uri.getScheme().equals(getString(R.string.fm_shortcode)) && uri.getHost().equals("scheduleItem")) {
        		// The text after the last "=" is taken as the schedule item's row id, so
        		// "scheduleItem?scheduleItem=42" gives 42. When that item's server id belongs to a
        		// meeting, the meeting response screen opens; otherwise the URL goes to the
        		// superclass.
        		String[] pparts = uri.toString().split("=");
        		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverID from userScheduleItems WHERE rowId = ?", new String[] {pparts[pparts.length - 1]});
        		if (c.moveToFirst() && !c.isNull(0) && UserDatabase.queryHasResults(this, "SELECT rowId FROM meetings WHERE serverId = ?", new String[] {c.getString(0)})) {
        			Intent i = new Intent(this, MeetingResponseDetail.class);
        			i.putExtra("meetingid", c.getString(0));
        			startActivity(i);
        			return true;
        		}
        		c.close();
        	} else if (uri.getScheme().equals(getString(R.string.fm_shortcode)) && uri.getHost().equals("exhibitor") && (uri.getQueryParameter("ad") != null)) {
        		// Banner links built by BannerAdBlock carry an ad parameter. The click is logged,
        		// and navigation still goes through the superclass.
        		UserDatabase.logAction(this, "Ad Clicked", uri.getQueryParameter("ad"));
        	}
        }
        return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Explains that the people list holds only public profiles, with the %% markers localized. Ok
	 * opens the people list through the app scheme, and My Profile opens the profile screen. The
	 * dialog cannot be dismissed any other way.
	 */
	private void showAttendeeDialog(Context ctx){
		new AlertDialog.Builder(ctx)
		.setTitle(SyncEngine.localizeString(ctx, "About %%People%%"))
		.setMessage(SyncEngine.localizeString(ctx, "About People Text", "The %%People%% List is populated by people who have chosen to make their profile public. To make your profile public, tap on %%My Profile%% and turn ON Publish my %%Profile%% to %%People%% list."))
		.setNegativeButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FMUriLauncher.launchUri(ctx, Uri.parse(ctx.getString(R.string.fm_shortcode) + "://people"));
			}
		})
		.setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myp = new Intent(ctx, MyProfile.class);
					startActivity(myp);
				}
		})
		.setCancelable(false)
		.create()
		.show();
	}

	/**
	 * Looks up the URL in userDownloads. A row with a non-null completed value opens the stored
	 * local file through a chooser. A row whose completed value is null is left alone. With no
	 * row, the URL is recorded as requested by this screen, a "document" download named after the
	 * link's file name is queued, and the request is logged.
	 */
	private void handleDocument(String name, String url) {
		Cursor dl = UserDatabase.getDatabase(this).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					File file = new File(dl.getString(2));
					Uri path = Uri.fromFile(file);
					i.setDataAndType(path, "application/pdf");
					UserDatabase.logAction(this, "Viewing PDF", url);
					startActivity(Intent.createChooser(i, "Open PDF:"));
				} catch (Exception e) {
					Toast.makeText(this, SyncEngine.localizeString(this, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			requestedDocuments.add(url);
			DownloadsManager.addDownload(this, "document", null, null, null, name, url);
			UserDatabase.logAction(this, "Downloading PDF", url);
		}
	}
	
    /**
     * True when at least one installed activity handles ACTION_VIEW for application/pdf with the
     * default category.
     */
    private boolean canDisplayPdf(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType("application/pdf");
        return packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

	/**
	 * Called by DownloadsManager when downloads change. Each completed download whose URL this
	 * screen requested is opened in a chooser and removed from requestedDocuments, so a later
	 * change does not open it again.
	 */
	public void downloadsChanged() {
		Cursor dls = UserDatabase.getDatabase(this).rawQuery("SELECT url, rowId, localPath FROM userDownloads WHERE completed = 1", null);
		while (dls.moveToNext()) {
			if (requestedDocuments.contains(dls.getString(0))) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					File file = new File(dls.getString(2));
					Uri path = Uri.fromFile(file);
					i.setDataAndType(path, "application/pdf");
					requestedDocuments.remove(dls.getString(0));
					startActivity(Intent.createChooser(i, "Open PDF:"));
				} catch (Exception e) {
					Toast.makeText(this, "Please make sure you have installed an application to view files of this type.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
    /**
     * Sends user information in the background, then refreshes the page through updateContent from
     * onPostExecute on the UI thread. It is started by push messages and by the pending update
     * flag in onResume.
     */
    private class Update extends AsyncTask<Context, Void, Void> {

	    protected Void doInBackground(Context... params) {
	    	Context ctx = (Context)params[0];
	    	SyncEngine.sendUserInformation(ctx);
			return null;
	    }

	    protected void onPostExecute(Void v) {
	    	updateContent();
	    }

    }

	public void pushMsgReceived() {
		// Starts a background refresh whenever a push message arrives while this screen is the
		// delegate.
		new Update().execute(this);
	}

	/**
	 * True on the emulator product google_sdk or when the device's ANDROID_ID is in the fixed
	 * list. Any exception yields false.
	 */
	public static boolean isDevDevice(Context ctx) {
		try {
			if (Build.PRODUCT.equals("google_sdk")) return true;
			if (devDeviceIds == null) {
				devDeviceIds = new ArrayList<String>();
				devDeviceIds.add("fb086bdaf926f22f");
				devDeviceIds.add("11709ea9787a380d");
				devDeviceIds.add("8b9c667fdf6ba838");
			}
			return devDeviceIds.contains(android.provider.Settings.System.getString(ctx.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	private static class SyncAvailableBlock {
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// The markup comes from the localized string "syncUpdateHTMLText", with a built-in
			// default. Tapping it navigates to the app scheme's sync host.
			html.append(SyncEngine.localizeString(ctx, "syncUpdateHTMLText", "<div class=\"syncNotice\" style=\"color:#FFFFFF; background:#FF0000;\" align=\"center\" onclick=\"document.location='" + ctx.getString(R.string.fm_shortcode) + "://sync'\">New information is available, tap here to sync ↑</div>"));
		}

		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, boolean shown, StringBuilder js) {
			// Toggles every .updateAvailable element between inline and none, showing or hiding
			// the notice rendered hidden below.
			js.append("$('.updateAvailable').attr('style', 'display:" + (shown ? "inline" : "none") + "');");
		}

		public static void appendHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// The wrapper starts hidden, so the notice appears only after a sync check reports
			// updates.
			html.append("<div class=\"updateAvailable\" id=\"updateAvailable\" style=\"display:none;\">");
			appendInnerHtmlForBlock(ctx, templates, block, html);
			html.append("</div>");
		}
	}

	private static class BannerAdBlock {
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			AdEngine.Ad ad = AdEngine.getNextAd(ctx);
			if (ad != null) {
				// Each call takes the next ad from AdEngine, so the initial render and every
				// update both rotate it. The loop tries up to five times to find a local copy of
				// the banner image, requesting a cache fill after each miss. If none appears,
				// nothing is appended and the banner stays empty.
				for (int i = 0; i < 5; i++) {
					Uri uri = ImageCaching.localURLForURL(ctx, ad.bannerImageURL, false);
					if (uri == null) {
						ImageCaching.cacheURL(ctx, ad.bannerImageURL, null);
						continue;
					}
					// The link prefers the offer page, then the ad's action (a full URL, or a
					// target under the app scheme), then the exhibitor page with the ad id, and
					// otherwise falls back to "#".
					String href = "#";
					if (ad.landingPageURL != null && ad.landingPageURL.length() > 0) {
						href = ctx.getString(R.string.fm_shortcode) + "://offer?offer=" + ad.serverId;
					} else if (ad.action != null && ad.action.length() > 0) {
						if (ad.action.contains("://")) {
							href = ad.action;
						} else {
							href = ctx.getString(R.string.fm_shortcode) + "://" + ad.action;
						}
					} else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
						href = ctx.getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
					}
					html.append("<a href=\"");
					html.append(href);
					html.append("\"><img src=\"");
					html.append(uri.toString());
					html.append("\" width=\"320\" height=\"55\" id=\"bannerAdImg\"/></a>");
					return;
				}
			}
		}

		/**
		 * JSONObject.quote turns the markup into an escaped, double-quoted string literal that the
		 * jQuery html() call accepts.
		 */
		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			appendInnerHtmlForBlock(ctx, templates, block, html);
			js.append("$('#banner').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}

		public static void appendHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// The #banner wrapper is emitted even when no ad is available, so later update scripts
			// have a target.
			html.append("<div class=\"banner\" id=\"banner\">");
			appendInnerHtmlForBlock(ctx, templates, block, html);
			html.append("</div>");
		}
	}
	
	private static class RecentActivityBlock {
		/**
		 * Alert dates are in seconds and are compared with the current time divided by 1000. Only
		 * past alerts flagged for Android count, and the result is 0 when there are none.
		 */
		public static long mostRecentAlertId(Context ctx) {
			Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 1", new String[]{Long.toString(new Date().getTime() / 1000L)});
			long id = 0;
			if (alerts.moveToFirst()) {
				id = alerts.getLong(0);
			}
			alerts.close();
			return id;
		}

		/**
		 * Alert rows link to the alert host by server id, mark unread ones with an extra class,
		 * and show the translated title with the time formatted in the show's time zone.
		 */
		private static void appendAlertHtml(Context ctx, JSONObject templates, StringBuilder html, boolean unread, String serverId, long rowid, String subject, Date date) {
			final SimpleDateFormat format = new SimpleDateFormat("EEEE MMM d, h:mm a");
			format.setTimeZone(FMDatabase.getTimeZone(ctx));
			String alertTranslation =Utils.getAlertTranslation(ctx, "title", subject, language, Long.toString(rowid));
			html.append("<div class=\"alert\" onclick=\"document.location='");
			html.append(ctx.getString(R.string.fm_shortcode));
			html.append("://alert?alert=");
			html.append(serverId);
			html.append("';\">");
			html.append("<p class=\"summary");
			if (unread) {
				html.append(" unread");
			}
			html.append("\" id=\"alert_");
			html.append(Long.toString(rowid));
			html.append("\">");
			html.append(alertTranslation);
			html.append("</p>");
			html.append("<p class=\"info\">");
			html.append(SyncEngine.localizeString(ctx, "received on"));
			html.append(' ');
			html.append(format.format(date));
			html.append("</p>");
			html.append("</div>");
		}

		/**
		 * Message rows mirror alert rows, but show the HTML-escaped subject and format the time in
		 * the default time zone.
		 */
		private static void appendMessageHtml(Context ctx, JSONObject templates, StringBuilder html, boolean unread, String serverId, long rowid, String subject, Date date) {
			final SimpleDateFormat format = new SimpleDateFormat("EEEE MMM d, h:mm a");
			html.append("<div class=\"message\" onclick=\"document.location='");
			html.append(ctx.getString(R.string.fm_shortcode));
			html.append("://message?message=");
			html.append(serverId);
			html.append("';\">");
			html.append("<p class=\"summary");
			if (unread) {
				html.append(" unread");
			}
			html.append("\" id=\"message_");
			html.append(Long.toString(rowid));
			html.append("\">");
			html.append(subject != null ? TextUtils.htmlEncode(subject) : subject);
			html.append("</p>");
			html.append("<p class=\"info\">");
			html.append(SyncEngine.localizeString(ctx, "received on"));
			html.append(' ');
			html.append(format.format(date));
			html.append("</p>");
			html.append("</div>");
		}

		/**
		 * Builds a comma-separated list of quoted read-alert server ids, such as 'a1', 'b2', for
		 * an SQL NOT IN clause. It is empty when there are no read alerts.
		 */
		private static StringBuilder getAlertStringBuilder(Context ctx) {
			StringBuilder sb = new StringBuilder();
			if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts LIMIT 1", null)) {
				Cursor userReadAlerts = UserDatabase.getDatabase(ctx).rawQuery("SELECT alertServerId from userReadAlerts", null);
				while (userReadAlerts.moveToNext()) {
					sb.append("'");
					sb.append(userReadAlerts.getString(0));
					sb.append("'");
					if (userReadAlerts.getPosition() != userReadAlerts.getCount() - 1) {
						sb.append(", ");
					}
				}
			}
			return sb;
		}

		/**
		 * Merges up to count recent alerts and up to count recent messages, both newest first,
		 * into at most count rows. Each pass advances both cursors, shows whichever row is newer
		 * and steps the other cursor back, with ties going to the alert. With alert dates 90 and
		 * 70, a message at 80 and count 3, the order is alert 90, message 80, alert 70.
		 */
		public static void appendActivityHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			int count = block.optInt("count", 3);
			Cursor alerts;
			if (SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadAlerts", true)) {
				alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});
			} else {
				StringBuilder readAlerts = getAlertStringBuilder(ctx);
				alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 AND serverId NOT IN (" + readAlerts.toString() + ") ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});				
			}
			Cursor messages;
			if (SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadMessages", true)) {
				messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, read, subject, date, serverId FROM userMessages WHERE date < ? ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});
			} else {
				messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, read, subject, date, serverId FROM userMessages WHERE date < ? AND (read IS NULL OR read <> 1) ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});				
			}
			// With no alerts and no messages, the whole block, heading included, is omitted.
			if ((alerts.getCount() == 0) && (messages.getCount() == 0)) return;
			// The heading comes from templates.recentActivity.heading when present and is
			// localized, so it may contain %% markers.
			String heading = "<h3>Recent %%Activity%%</h3>";
			if (templates != null && templates.has("recentActivity")) {
				JSONObject activityTemplates = templates.optJSONObject("recentActivity");
				if (activityTemplates.has("heading")) {
					heading = activityTemplates.optString("heading");
				}
			}
			html.append("<div id=\"activity\">");
			html.append("<div id=\"activitycontainer\">");
			html.append(SyncEngine.localizeString(ctx, heading));
			html.append("<div class=\"activity\">");
			for (int i = 0; i < count; i++) {
				boolean showMessage = false;
				if (messages.moveToNext()) {
					if (alerts.moveToNext()) {
						if (alerts.getLong(3) < messages.getLong(3)) {
							showMessage = true;
							alerts.moveToPrevious();
						} else {
							messages.moveToPrevious();
						}
					} else {
						showMessage = true;
					}
				} else if (!alerts.moveToNext()) {
					// When both cursors are exhausted, the list ends early.
					break;
				}
				if (showMessage) {
					if (messages.getInt(1) == 1) {
						appendMessageHtml(ctx, templates, html, false, messages.getString(4), messages.getLong(0), messages.getString(2), new Date(messages.getLong(3) * 1000L));
					} else {
						appendMessageHtml(ctx, templates, html, true, messages.getString(4), messages.getLong(0), messages.getString(2), new Date(messages.getLong(3) * 1000L));					
					}
				} else {
					// An alert is shown as read only when userReadAlerts has a row for it with
					// read = 1. No row means unread.
					Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[]{alerts.getString(1)});
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							appendAlertHtml(ctx, templates, html, false, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
						} else {
							appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));						
						}
					} else {
						appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
					}
					c.close();
				}
			}
			html.append("<br style=\"clear: both;\"/>");
			html.append("</div>");
			html.append("</div>");
			html.append("</div>");
		}		

		public static void appendMessagesHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
		}

		/**
		 * Lists only alerts, newest first and up to count, without the read-alert filter. The
		 * heading template is the one shared with the activity block.
		 */
		public static void appendAlertsHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			String heading = "<h3>Recent %%Alerts%%</h3>";
			if (templates != null && templates.has("recentActivity")) {
				JSONObject activityTemplates = templates.optJSONObject("recentActivity");
				if (activityTemplates.has("heading")) {
					heading = activityTemplates.optString("heading");
				}
			}
			int count = block.optInt("count", 3);
			Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});
			if (alerts.moveToFirst()) {
				// moveToFirst only tests for rows. Rewinding to -1 lets the while loop visit the
				// first row.
				alerts.moveToPosition(-1);
				html.append("<div id=\"activity\">");
				html.append("<div id=\"activitycontainer\">");
				html.append(SyncEngine.localizeString(ctx, heading));
				html.append("<div class=\"activity\">");
				while (alerts.moveToNext()) {
					Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[]{alerts.getString(1)});
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							appendAlertHtml(ctx, templates, html, false, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
						} else {
							appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));						
						}
					} else {
						appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
					}
					c.close();
				}
				html.append("</div>");
				html.append("</div>");
				html.append("</div>");
			}
			alerts.close();
		}

		/**
		 * Activity refreshes use the merged alert and message markup of the alerts refresh.
		 */
		public static void appendActivityUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			appendAlertsUpdateJsForBlock(ctx, templates, count, js);
		}

		/**
		 * Rebuilds the merged list the same way as appendActivityHtmlForBlock. It then emits a
		 * script that replaces .activity and updates the alerts, messages and friends badges. The
		 * alerts badge counts only unread alerts inside the merged window, so with count 3 it
		 * shows at most 3.
		 */
		public static void appendAlertsUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			Cursor alerts;
			if (SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadAlerts", true)) {
				alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});
			} else {
				StringBuilder readAlerts = getAlertStringBuilder(ctx);
				alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 AND serverId NOT IN (" + readAlerts.toString() + ") ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});		
			}
			Cursor messages;
			if (SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadMessages", true)) {
				messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, read, subject, date, serverId FROM userMessages WHERE date < ? ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});
			} else {
				messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, read, subject, date, serverId FROM userMessages WHERE date < ? AND (read IS NULL OR read <> 1) ORDER BY date DESC LIMIT " + Integer.toString(count), new String[]{Long.toString(new Date().getTime() / 1000L)});				
			}
			if ((alerts.getCount() == 0) && (messages.getCount() == 0)) {
				// Hides the container when there is nothing to list.
				js.append("$('#activitycontainer').hide();");
			}
			
			int unreadAlertCount = 0;
			int unreadMessageCount = 0;
			for (int i = 0; i < count; i++) {
				boolean showMessage = false;
				if (messages.moveToNext()) {
					if (alerts.moveToNext()) {
						if (alerts.getLong(3) < messages.getLong(3)) {
							showMessage = true;
							alerts.moveToPrevious();
						} else {
							messages.moveToPrevious();
						}
					} else {
						showMessage = true;
					}
				} else if (!alerts.moveToNext()) {
					break;
				}
				if (showMessage) {
					if (messages.getInt(1) == 1) {
						appendMessageHtml(ctx, templates, html, false, messages.getString(4), messages.getLong(0), messages.getString(2), new Date(messages.getLong(3) * 1000L));
					} else {
						appendMessageHtml(ctx, templates, html, true, messages.getString(4), messages.getLong(0), messages.getString(2), new Date(messages.getLong(3) * 1000L));					
					}
					if (messages.getInt(1) == 0) {
						unreadMessageCount += 1;
					}
				} else {
					Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[]{alerts.getString(1)});
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							// A read alert is appended only while read alerts are shown.
							if (SyncEngine.isFeatureEnabled(ctx, "dashboardShowReadAlerts", true)) {
								appendAlertHtml(ctx, templates, html, false, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
							}
						} else {
							appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));							
							unreadAlertCount += 1;
						}
					} else {
						appendAlertHtml(ctx, templates, html, true, alerts.getString(1), alerts.getLong(0), alerts.getString(2), new Date(alerts.getLong(3) * 1000L));
						unreadAlertCount += 1;
					}
					c.close();
				}				
			}
			alerts.close();
			
			// Final html
			js.append("$('.activity').html(");
			// Replaces the contents of every .activity element with the merged rows, as a quoted
			// string literal.
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
	
			// Count messages
			final String sql = "SELECT COUNT(rowid) FROM userMessages WHERE read IS NULL OR read <> 1";
			// The messages badge uses the total of all unread messages in the table, replacing the
			// tally made in the loop.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, null);
			if (c.moveToFirst()) {
				unreadMessageCount = c.getInt(0);
			}
			c.close();
			
			// Counts friend requests whose ignored value compares unequal to 1, which in SQL
			// excludes NULL values as well as 1. The count goes into the script as text.
			final Cursor friendRequests = UserDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(rowId) FROM friendRequests WHERE ignored <> 1", null);
			friendRequests.moveToFirst();
			js.append("updateBadge('alerts', " + unreadAlertCount + ");");
			js.append("updateBadge('messages', " + unreadMessageCount + ");");
			js.append("updateBadge('friends'," + friendRequests.getString(0) + ");");
			friendRequests.close();
		}
	}
	
	private static class UpcomingScheduleBlock {
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// Only the earliest future item that is not deleted is shown. With none, nothing is
			// appended and #schedule stays empty.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date ", new String[]{Long.toString(new Date().getTime() / 1000L)});
			if (c.moveToFirst()) {
				html.append("<div id=\"scheduleContents\"><h3>" + SyncEngine.localizeString(ctx, "Upcoming Schedule") + "</h3><div class=\"schedule\">");
				// Items with a server id link to the event. Local-only items link by row id to
				// scheduleItem, which shouldOverrideUrlLoading resolves to a meeting when there is
				// one.
				if (c.getString(0) != null && c.getString(0).length() > 0) {
					html.append("<div class=\"scheduleItem\" onclick=\"document.location='");
					html.append(ctx.getString(R.string.fm_shortcode));
					html.append("://event?event=" + c.getString(0) + "'\">");
				} else {
					html.append("<div class=\"scheduleItem\" onclick=\"document.location='");
					html.append(ctx.getString(R.string.fm_shortcode));
					html.append("://scheduleItem?scheduleItem=" + c.getString(1) + "'\">");					
				}
				html.append("<p class=\"summary\">");
				html.append(c.getString(2));
				html.append("</p>");
				// The time is formatted in the show's time zone, with a 24-hour or 12-hour
				// localized pattern chosen by the device setting.
				Calendar cal = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
				cal.setTime(new Date(c.getLong(3) * 1000L));
				SimpleDateFormat sdf;
				if (DateFormat.is24HourFormat(ctx)) {
					sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidUpcomingScheduleDateTimeFormatString24", "EEEE, MMMM d 'at' HH:mm"));
				} else {
					sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidUpcomingScheduleDateTimeFormatString", "EEEE, MMMM d 'at' h:mm a"));									
				}
				sdf.setCalendar(cal);
				html.append("<p class=\"info\">");
				html.append(SyncEngine.localizeString(ctx, "On "));
				html.append(sdf.format(cal.getTime()));
				html.append("</p>");
				html.append("</div>");
				html.append("</div></div>");
			}
			c.close();
		}

		public static void appendScheduleHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// The #schedule wrapper stays in the page even when empty, giving the update script a
			// target.
			html.append("<div id=\"schedule\">");
			appendInnerHtmlForBlock(ctx, templates, block, html);
			html.append("</div>");
		}

		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			// Replaces #schedule's contents. The block is passed as null, which the inner builder
			// does not read.
			appendInnerHtmlForBlock(ctx, templates, null, html);
			js.append("$('#schedule').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}
	
	}
	
	private static class ButtonGridBlock {
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// Buttons are indexed by target, and when two share a target, the map keeps the later
			// one.
			JSONArray content = block.optJSONArray("content");
			ArrayList<JSONObject> defaultBlocks = new ArrayList<JSONObject>(content.length());
			HashMap<String,JSONObject> blocksByTarget = new HashMap<String,JSONObject>();
			for (int i = 0; i < content.length(); i++) {
				JSONObject button = content.optJSONObject(i);
				defaultBlocks.add(button);
				blocksByTarget.put(button.optString("target"), button);
			}
			ArrayList<JSONObject> buttonBlocks = new ArrayList<JSONObject>(defaultBlocks.size());
			// Targets named in the forced order are pulled to the front in that order, and the
			// remaining buttons keep their original order. With buttons a, b, c and forced order
			// c, a, the grid becomes c, a, b. Forced targets with no button are ignored.
			final String[] forceOrder = SyncEngine.buttonOrder(ctx);
			for (final String target : forceOrder) {
				JSONObject button = blocksByTarget.get(target);
				if (button != null) {
					defaultBlocks.remove(button);
					buttonBlocks.add(button);
				}
			}
			buttonBlocks.addAll(defaultBlocks);
	
			boolean regTarget = false;
			for (JSONObject button : buttonBlocks) {
				final String target = button.optString("target");
				// A hidden button is left out only when its feature is also locked.
				if (button.optBoolean("hidden") && SyncEngine.isFeatureLocked(ctx, target, false)){
					continue;
				}
				// Data-backed targets need at least one row, and feature targets need their flag.
				// Events needs a session, and with EventFiltering on it must be one without a
				// type. Entertainment needs EventFiltering on and an Entertainment session. Places
				// needs places plus either booths or static places. Downloads is left out only
				// when handouts, videos and session handouts are all empty.
				if (("offers".equals(target) && !AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null))
						|| ("news".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "news", false))
						|| ("exhibitors".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitors LIMIT 1", null))
						|| ("exhibitorSearch".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "exhibitorSearch", false))
						|| ("speakers".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from speakers LIMIT 1", null))
						|| ("events".equals(target) && (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)?
								!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions WHERE type is null LIMIT 1", null) :
								!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions LIMIT 1", null)))
						|| ("entertainment".equals(target) && (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false) || !FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions WHERE type == 'Entertainment' LIMIT 1", null)))		
						|| ("localPlaces".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from localPlaces LIMIT 1", null))
						|| ("places".equals(target) && (!FMDatabase.queryHasResults(ctx, "SELECT rowid from places LIMIT 1", null) || 
														(!FMDatabase.queryHasResults(ctx, "SELECT rowid FROM booths LIMIT 1", null) && !FMDatabase.queryHasResults(ctx,  "SELECT rowid FROM places WHERE type = 'static' LIMIT 1", null))))
						|| ("twitter".equals(target) && SyncEngine.getShowRecord(ctx).optString("twitter_hash_tag").length() == 0)
						|| ("alerts".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from conferenceAlerts LIMIT 1", null))
						|| ("messages".equals(target) && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages LIMIT 1", null))
						|| ("downloads".equals(target) && (!FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorHandouts LIMIT 1", null) &&
														   !FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorVideos LIMIT 1", null) &&
														   !FMDatabase.queryHasResults(ctx, "SELECT rowid from sessionHandouts LIMIT 1", null)))
						|| ("documents".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'document' LIMIT 1", null))
						|| ("dailies".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'daily' LIMIT 1", null))
						|| ("photos".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "photos", false))
						|| ("videos".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "videos", false))
						|| ("friends".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "friends", false))
						|| ("library".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from books LIMIT 1", null))
						|| ("pressCenter".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM pressItems LIMIT 1", null))
						|| ("abstracts".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT * FROM papers LIMIT 1", null))
						|| ("barcodeScanner".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "barcodeScanner", false))
						|| ("products".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM products LIMIT 1", null))
						|| ("registration".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "registration", false))
						|| ("premiumDocuments".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "premiumDocuments", false))
				) {
					// don't show the item if its feature is disabled or it has no content to show
					continue;
				}
				// Marks that the grid's own registration button survived the filters, so the
				// fallback at the end adds no second one. People needs at least one person, and
				// leads and leadCapture appear only on exhibitor devices.
				if ("registration".equals(target)) {
					regTarget = true;
				} else if ("people".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM people LIMIT 1", null)) {
					continue;
				} else if ("leads".equals(target) && !SyncEngine.isExhibitorDevice(ctx)) {
					continue;					
				} else if ("leadCapture".equals(target) && !SyncEngine.isExhibitorDevice(ctx)) {
					continue;										
				}
				// Bare targets gain the app scheme, while full URLs and mailto links are kept. The
				// badge div id, target + "_badge", is what updateBadge addresses.
				String url = target;
				if (!url.contains("://") && !url.startsWith("mailto:")) {
					url = ctx.getString(R.string.fm_shortcode) + "://" + target;
				}
				html.append("<div class=\"button\" onclick=\"document.location='");
				html.append(url);
				html.append("'\">");
				html.append("<img src=\"");
				html.append(URLForImage(ctx, button.optString("image")));
				html.append("\"/>");
				html.append("<p>");
				html.append(SyncEngine.localizeString(ctx, button.optString("caption")));
				html.append("</p><div id=\"");
				html.append(target);
				html.append("_badge\" class=\"badge\"></div>");
				html.append("</div>");
			}
	
			// Adds a registration button with a fixed image and caption when the feature is on and
			// the grid did not already render one. This includes the case where the grid's own
			// registration button was skipped as hidden and locked.
			if (!regTarget && SyncEngine.isFeatureEnabled(ctx, "registration", false)) {
				String url = "registration";
				if (!url.contains("://")) {
					url = ctx.getString(R.string.fm_shortcode) + "://registration";
				}
				html.append("<div class=\"button\" onclick=\"document.location='");
				html.append(url);
				html.append("'\">");
				html.append("<img src=\"");
				html.append(URLForImage(ctx, "badge_white.png"));
				html.append("\"/>");
				html.append("<p>");
				html.append(SyncEngine.localizeString(ctx, "Registration"));
				html.append("</p><div id=\"");
				html.append("registration");
				html.append("_badge\" class=\"badge\"></div>");
				html.append("</div>");
			}
		}

		public static void appendButtonGridHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			html.append("<div class=\"buttonGrid\">");
			html.append("<div class=\"buttonGridButtons\">");
			appendInnerHtmlForBlock(ctx, templates, block, html);
			html.append("</div>");
			html.append("</div>");
		}
	}

}
