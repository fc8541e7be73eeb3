/*
 * Builds a conference app's dashboard: a rotating ad banner, the latest two alerts and a grid of
 * navigation tiles, each tile shown only when its data exists or its feature is enabled. Each time
 * the activity resumes, refreshView queries the local database and the show record, then fills the
 * alerts list and the grid. It also starts a Timer whose background thread posts refreshAd back
 * through a Handler, so the banner changes on the UI thread. Taps on the grid, the alerts, the
 * banner, the menu and the action bar each start the matching activity. The refresh actions reopen
 * the launch screen with a forced sync.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Main extends TimedActivity implements
		AdapterView.OnItemClickListener, SyncEngine.Delegate, View.OnClickListener,
		ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Created on the UI thread inside refreshView, so runnables posted from the timer thread run
	 * where views may be touched.
	 */
	Handler handler;
	/**
	 * Non-null only between refreshView and onStop; refreshView uses null to decide whether a
	 * timer must be scheduled.
	 */
	Timer adTimer;
	/**
	 * The ad now in the banner, or null when none could be shown; onClick ignores banner taps
	 * while it is null.
	 */
	AdEngine.Ad currentAd;

	@Override
	public void onClick(View v) {
		// The banner case has no break of its own and ends at the default case's break.
		switch (v.getId()) {
		case R.id.banner_view:
			if (currentAd != null) {
				// A landing page takes priority over the action: it opens the full-screen ad by
				// row id and logs the click, while the action branch logs nothing.
				if (currentAd.landingPageURL != null
						&& currentAd.landingPageURL.length() > 0) {
					Intent i = new Intent(this, FullScreenAdView.class);
					UserDatabase.logAction(this, "Ad Clicked", currentAd.serverId);
					i.putExtra("ad", currentAd.rowid);
					startActivity(i);
				}
				else if (currentAd.action != null && currentAd.action.length() > 0)
				{
					// An action without a scheme gets the app's short-code scheme prepended, so
					// "hunt?x=1" becomes "<shortcode>://hunt?x=1".
					Uri uri = Uri.parse(currentAd.action.contains("://") ? currentAd.action : getString(R.string.fm_shortcode) + "://" + currentAd.action);
					FMUriLauncher.launchUri(this, uri);
				}
			}
		default:
			break;
		}

	}

	/**
	 * Item ids for the options menu, matched again in onOptionsItemSelected.
	 */
	final private int MENU_REFRESH = 1;
	final private int MENU_ABOUT_APP = 2;
	final private int MENU_ABOUT_SHOW = 3;
	final private int MENU_LINK_ACCOUNT = 4;
	final private int MENU_PROFILE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTimedAction("Dashboard");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so tile visibility reflects data changed while another screen was
		// on top.
		refreshView();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and the
		// next refreshView builds a fresh one.
		adTimer.cancel();
		adTimer = null;
		super.onStop();
	}

	/**
	 * Tries at most five ads from AdEngine and shows the first whose banner bitmap ImageCaching
	 * returns. Ads with no bitmap are skipped without logging. If all five attempts fail, the
	 * banner is hidden and currentAd stays null.
	 */
	void refreshAd() {
		ImageView bannerView = (ImageView) findViewById(R.id.banner_view);
		bannerView.setOnClickListener(this);
		bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		currentAd = null;
		boolean hasAd = false;
		for (int i = 0; i < 5; i++) {
			AdEngine.Ad ad = AdEngine.getNextAd(this);
			if (ad != null) {
				Bitmap bmp = ImageCaching.imageForURL(this,
						ad.bannerImageURL, false);
				if (bmp != null) {
					bannerView.setImageBitmap(bmp);
					UserDatabase.logAction(this, "Ad View", ad.serverId);
					currentAd = ad;
					hasAd = true;
					break;
				}
			}
		}

		bannerView.setVisibility(hasAd ? View.VISIBLE : View.GONE);

	}

	/**
	 * Rebuilds the whole dashboard from the database; it is called on resume and again after a
	 * sync finishes.
	 */
	private void refreshView() {

		if (adTimer == null) {
			if (handler == null) {
				handler = new Handler();
			}

			// The first timed refresh comes one full period after scheduling, because the end of
			// this method already shows an ad at once. A period of 30 seconds gives a delay and
			// interval of 30000 ms.
			adTimer = new Timer();
			adTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							refreshAd();
						}
					});
				}
			}, SyncEngine.bannerRefreshPeriod(this) * 1000L,
					SyncEngine.bannerRefreshPeriod(this) * 1000L);
		}

		SQLiteDatabase db = FMDatabase.getDatabase(this);

		// Setup the alerts interface for the latest two alerts.
		Cursor alerts = db
				.rawQuery(
						"SELECT rowid as _id, status FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 2",
						new String[] { Long.toString(new Date().getTime() / 1000l) });

		// This lets us just use the text reference directly within the
		// cursoradapter.
		ListView alertsView = (ListView) findViewById(R.id.alerts);
		// CursorAdapter needs an _id column, which is why the query aliases rowid. That id also
		// reaches onItemClick and is passed to AlertDetail.
		alertsView.setAdapter(new SimpleCursorAdapter(this,
				R.layout.main_alert_row, alerts, new String[] { "status" },
				new int[] { R.id.alerttitle }));
		alertsView.setOnItemClickListener(this);

		// Now set the grid up for all of the other navigation items.
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Tile order follows insertion order, and the schedule tile is always first and always
		// present.
		list.add(R.string.schedule);
		Cursor eventsc;
		// With event filtering on, the events tile counts only scheduled sessions with no type,
		// and typed Entertainment sessions get a tile of their own below.
		if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
			eventsc = db
					.rawQuery(
							"SELECT count(*) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type IS NULL",
							null);
		} else {
			eventsc = db.rawQuery("SELECT count(*) FROM schedules", null);
		}
		// A count(*) query always returns exactly one row, so moveToFirst always succeeds before
		// getInt(0).
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.events);
		}
		eventsc.close();

		if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
			eventsc = db
					.rawQuery(
							"SELECT count(*) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type = 'Entertainment'",
							null);
			eventsc.moveToFirst();
			if (eventsc.getInt(0) > 0) {
				list.add(R.string.entertainment);
			}
			eventsc.close();
		}

		Cursor speakersc = db.rawQuery("SELECT count(*) FROM speakers", null);
		speakersc.moveToFirst();
		if (speakersc.getInt(0) > 0) {
			list.add(R.string.speakers);
		}
		speakersc.close();

		Cursor exhibitorsc = db.rawQuery("SELECT count(*) FROM exhibitors",
				null);
		exhibitorsc.moveToFirst();
		if (exhibitorsc.getInt(0) > 0) {
			list.add(R.string.exhibitors);
		}
		exhibitorsc.close();

		Cursor placesc = db.rawQuery("SELECT count(*) FROM places", null);
		placesc.moveToFirst();
		if (placesc.getInt(0) > 0) {
			list.add(R.string.maps);
		}
		placesc.close();

		Cursor lpCounts = db.rawQuery("SELECT count(*) FROM localPlaces", null);
		lpCounts.moveToFirst();
		if (lpCounts.getInt(0) > 0) {
			list.add(R.string.localbusinesses);
		}
		lpCounts.close();

		Cursor docsCounts = db
				.rawQuery(
						"SELECT count(*) FROM documents WHERE type='document'",
						null);
		docsCounts.moveToFirst();
		if (docsCounts.getInt(0) > 0) {
			list.add(R.string.show_documents);
		}
		docsCounts.close();

		docsCounts = db.rawQuery(
				"SELECT count(*) FROM documents WHERE type='daily'", null);
		docsCounts.moveToFirst();
		if (docsCounts.getInt(0) > 0) {
			list.add(R.string.show_dailies);
		}
		docsCounts.close();

		Cursor alertsc = db
				.rawQuery(
						"SELECT count(*) FROM conferenceAlerts WHERE date < ? and android <> 0",
						new String[] { Long.toString(new Date().getTime() / 1000l) });
		alertsc.moveToFirst();
		// With no past Android alerts, the title over the alerts list is hidden as well as the
		// tile being left out.
		if (alertsc.getInt(0) > 0) {
			list.add(R.string.alerts);
		} else {
			((TextView) findViewById(R.id.activity_title))
					.setVisibility(View.GONE);
		}
		alertsc.close();
		
		JSONObject show = SyncEngine.getShowRecord(this);
		// optString yields an empty string when the key is absent, so a missing hash tag hides the
		// twitter tile.
		if (show.optString("twitter_hash_tag").length() > 0) {
			list.add(R.string.twitter);
		}

		
		if (SyncEngine.isFeatureEnabled(this, "news", false)) {

			list.add(R.string.news);
		}

		if (show.optBoolean("enable_videos", false)) {
			list.add(R.string.videos);
		}

		if (show.optBoolean("enable_photos", false)) {
			list.add(R.string.photos);
		}

		Cursor exh = db.rawQuery("SELECT count(*) FROM exhibitorHandouts", null);
		Cursor sess = db.rawQuery("SELECT count(*) FROM sessionHandouts", null);
		exh.moveToFirst();
		sess.moveToFirst();

		// One downloads tile covers both exhibitor and session handouts and shows if either table
		// has rows.
		if (exh.getInt(0) > 0 || sess.getInt(0) > 0) {
			list.add(R.string.downloads);
		}
		exh.close();
		sess.close();

		Cursor booksc = db.rawQuery("SELECT count(*) FROM books", null);
		booksc.moveToFirst();
		if (booksc.getInt(0) > 0) {
			list.add(R.string.library);
		}
		booksc.close();

		// Like the alerts queries, this compares against the current time in epoch seconds, so
		// press items dated in the future stay hidden.
		Cursor pressItems = db
				.rawQuery(
						"SELECT count(*) FROM pressItems WHERE date < ?",
						new String[] { Long.toString(new Date().getTime() / 1000l) });
		pressItems.moveToFirst();
		if (pressItems.getInt(0) > 0) {
			list.add(R.string.press_center);
		}
		pressItems.close();
		
		if (SyncEngine.isFeatureEnabled(this, "friends", false)) {
			list.add(R.string.friends);
		}

		// NavigationAdapter takes an Integer array of string resource ids, and each id serves as
		// both the tile label and its click key.
		Integer[] appList = new Integer[list.size()];
		list.toArray(appList);

		GridView navigationView = (GridView) findViewById(R.id.navigation);
		NavigationAdapter navigationAdapter = new NavigationAdapter(this,
				appList);

		navigationView.setOnItemClickListener(this);
		navigationView.setAdapter(navigationAdapter);

		// Shows an ad at once rather than waiting for the first timer tick.
		refreshAd();

	}

	public void syncDone() {
		// adTimer is already set at this point, so only the list, the grid and the banner are
		// rebuilt, without a second timer.
		refreshView();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i;

		// One listener serves the grid and the alerts list, and the two are told apart by which
		// view sent the event.
		if (parent == findViewById(R.id.navigation)) {

			NavigationAdapter adapter = (NavigationAdapter) parent.getAdapter();
			int item = adapter.getItem(position);
			
			switch (item) {
			case (R.string.alerts):
				i = new Intent(this, Alerts.class);
				startActivity(i);
				break;
			case (R.string.schedule):
				i = new Intent(this, MySchedule.class);
				startActivity(i);
				break;
			case (R.string.maps):
				Cursor c = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid, type FROM places", null);
				// A single place opens straight into its map, GraphicMap for type "static" and
				// TileMap otherwise. Zero or several places open the Places list.
				if (c.getCount() == 1) {
					c.moveToFirst();
					if ("static".equals(c.getString(1))) {
						i = new Intent(this, GraphicMap.class);
					} else {
						i = new Intent(this, TileMap.class);
					}

					i.putExtra("id", c.getLong(0));
					startActivity(i);
				} else {
					i = new Intent(this, Places.class);
					startActivity(i);
				}
				c.close();
				break;
			case (R.string.library):
				i = new Intent(this, Library.class);
				startActivity(i);
				break;
			case (R.string.exhibitors):
				i = new Intent(this, Exhibitors.class);
				startActivity(i);
				break;
			case (R.string.friends):
				// The friends tile needs a completed profile; otherwise a dialog offers to open
				// MyProfile, and the return skips clearFocus.
				if (MyProfile.profileFilledOut(this)) {
					i = new Intent(this, Friends.class);
					startActivity(i);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SyncEngine.localizeString(this,
							"mustFillOutProfileTitle", "Profile Empty"));
					builder.setMessage(SyncEngine
							.localizeString(
									this,
									"mustFillOutProfile",
									"You must fill our your profile before you can use the friends feature within this application."));
					final Context main = this;
					builder.setNeutralButton(
							SyncEngine.localizeString(this, "My Profile"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent(main, MyProfile.class);
									main.startActivity(i);
								}
							});
					builder.setNegativeButton(
							SyncEngine.localizeString(this, "OK"), null);
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				break;
			case (R.string.localbusinesses):
				i = new Intent(this, LocalBusinesses.class);
				startActivity(i);
				break;
			case (R.string.events):
				c = FMDatabase.getDatabase(this).rawQuery(
						"SELECT count(*) FROM tracks", null);
				// When tracks exist, the user picks a track first; otherwise the plain event list
				// opens.
				if (c.moveToFirst() && c.getInt(0) > 0) {
					i = new Intent(this, TracksFilterActivity.class);
					startActivity(i);
				} else {
					i = new Intent(this, Events.class);
					startActivity(i);
				}
				break;
			case (R.string.videos):
				i = new Intent(this, Videos.class);
				startActivity(i);
				break;
			case (R.string.twitter):
				i = new Intent(this, Twitter.class);
				startActivity(i);
				break;
			case (R.string.news):
				i = new Intent(this, News.class);
				startActivity(i);
				break;
			case (R.string.speakers):
				i = new Intent(this, Speakers.class);
				startActivity(i);
				break;
			case (R.string.entertainment):
				i = new Intent(this, Events.class);
				// Events and ShowDocuments share one screen per kind and are told apart by the
				// "type" extra.
				i.putExtra("type", "Entertainment");
				startActivity(i);
				break;
			case (R.string.photos):
				i = new Intent(this, Photos.class);
				startActivity(i);
				break;
			case (R.string.downloads):
				i = new Intent(this, Downloads.class);
				startActivity(i);
				break;
			case (R.string.show_documents):
				i = new Intent(this, ShowDocuments.class);
				i.putExtra("type", "document");
				startActivity(i);
				break;
			case (R.string.show_dailies):
				i = new Intent(this, ShowDocuments.class);
				i.putExtra("type", "daily");
				startActivity(i);
				break;
			case (R.string.treasure_hunt):
				FMUriLauncher.launchUri(this, Uri.parse("test-show://hunt?hunt=7972b11da60c5d175a54392b02fa65da"));
				break;
			case (R.string.press_center):
				i = new Intent(this, PressCenterList.class);
				startActivity(i);
				break;
			default:
				break;
			}
			parent.clearFocus();
		} else {
			// Anything not from the grid comes from the alerts list, where id is the alert's
			// rowid.
			i = new Intent(this, AlertDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			parent.clearFocus();
		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(
				R.drawable.ic_menu_refresh);
		String name = SyncEngine.getShowRecord(this).optString("name");
		// The show name from the show record replaces "%%" in the localized menu title.
		menu.add(0, MENU_ABOUT_SHOW, 0,
				getString(R.string.about_show).replaceAll("%%", name)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ABOUT_APP, 0, getString(R.string.about_app)).setIcon(
				android.R.drawable.ic_menu_help);
		// Link Account appears only when the onlineProfile feature flag is on, and its ids must
		// stay distinct from those of the other items.
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
			menu.add(0, MENU_LINK_ACCOUNT, 0, "Link Account").setIcon(
					android.R.drawable.ic_menu_agenda);
		}
		menu.add(0, MENU_PROFILE, 0, getString(R.string.profile)).setIcon(
				android.R.drawable.ic_menu_crop);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hands control to LaunchScreen with a forced, immediate sync and finishes this activity, so
	 * the dashboard is rebuilt from the fresh data.
	 */
	private void refreshData() {
		Intent i = new Intent(this, LaunchScreen.class);
		i.putExtra("force_sync", true);
		i.putExtra("no_delay", true);
		startActivity(i);
		finish();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refreshData();
			return true;
		case MENU_ABOUT_APP:
			// Both about pages are web addresses built from the show's abbreviation and open in an
			// outside viewer.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://m.eventapp.example/"
							+ SyncEngine.abbreviation(this) + "/about/android"));
			startActivity(i);
			return true;
		case MENU_ABOUT_SHOW:
			i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.eventapp.example/"
							+ SyncEngine.abbreviation(this) + "/iphone/show.html"));
			startActivity(i);
			return true;
		case MENU_LINK_ACCOUNT:
			Utils.linkAccount(this, "Link Account");
			return true;
		case MENU_PROFILE:
			i = new Intent(Main.this, MyProfile.class);
			startActivity(i);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {

		// Action bar index 0 is refresh and index 1 is search; any other index does nothing.
		if(index == 0) {
			refreshData();
		} else if(index == 1) {
			onSearchRequested();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware search key opens search the same way as the action bar button and is
		// consumed here.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
