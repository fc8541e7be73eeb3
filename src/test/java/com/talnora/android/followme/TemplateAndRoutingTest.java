/*
 * Checks how FMUriLauncher routes URIs to screens, reading the app's custom scheme from a string
 * resource and inspecting the Intent that Robolectric records as started. Ads are seeded into the
 * static SyncEngine.showRecord before each test. AdEngine.synchronize loads them into an ads
 * table, which the rotation and offer-link test then queries. Teardown clears the static record
 * and resets FMDatabase so no state leaks into later tests.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.asceports13.R;

import java.io.File;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Templates, in-app links, banner ad rotation and push messages. */
@RunWith(RobolectricTestRunner.class)
public class TemplateAndRoutingTest {
	private Application app;
	private String scheme;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reading the scheme from the resource keeps the tests in step with whatever shortcode the
		// build defines.
		scheme = app.getString(R.string.fm_shortcode);
		// Two live banners, one banner that is not live, and one live coupon, so only A1 and A2
		// should take part in banner rotation.
		SyncEngine.showRecord = new JSONObject("{\"ads\": ["
				+ "{\"id\": \"A1\", \"type\": \"banner\", \"live\": true, \"bannerImageURL\": \"http://img/a1.png\", \"landingPageURL\": \"http://ads/a1.html\"},"
				+ "{\"id\": \"A2\", \"type\": \"banner\", \"live\": true, \"bannerImageURL\": \"http://img/a2.png\", \"exhibitorId\": \"X 1\"},"
				+ "{\"id\": \"A3\", \"type\": \"banner\", \"live\": false, \"bannerImageURL\": \"http://img/a3.png\"},"
				+ "{\"id\": \"C1\", \"type\": \"coupon\", \"live\": true, \"bannerImageURL\": \"http://img/c1.png\"}]}");
	}

	@After
	public void tearDown() {
		// showRecord is static and shared by all tests, so it must be cleared here.
		SyncEngine.showRecord = null;
		FMDatabase.resetDatabase();
	}

	/**
	 * Consumes the next recorded started activity; if nothing was started it returns null and the
	 * caller's getComponent call throws.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}


	@Test
	public void dashboardButtonOpensItsScreen() {
		// The dailies host is expected to open ShowDocuments with a type extra of daily.
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://dailies"));
		Intent i = started();
		assertEquals(ShowDocuments.class.getName(), i.getComponent().getClassName());
		assertEquals("daily", i.getStringExtra("type"));
	}

	@Test
	public void detailPageLinkOpensTheExhibitor() {
		File file = FMDatabase.getDatabasePath(app);
		file.delete();
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE exhibitors (serverId TEXT, name TEXT)");
		db.execSQL("INSERT INTO exhibitors VALUES ('X 1', 'Acme'), ('X 2', 'Beta')");
		db.close();
		// Reset after writing the file so the launcher's exhibitor lookup reads this fresh table.
		FMDatabase.resetDatabase();
		// As AlertDetail writes its "From" link
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://exhibitor?exhibitor=" + Uri.encode("X 2")));
		Intent i = started();
		assertEquals(ExhibitorDetail.class.getName(), i.getComponent().getClassName());
		// The server id X 2 is encoded as X%20 2 in the link, and the launcher resolves it to its
		// local rowid. A new table assigns rowids 1 and 2 in insert order, so the expected id is
		// 2.
		assertEquals(2L, i.getLongExtra("id", 0));
	}

	@Test
	public void unknownHostNamesAScreenAndWebLinksGoToTheSystem() {
		// An unmatched host under the app scheme still goes to ScreenRenderer, with the host
		// passed as the screen name.
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://nowhere"));
		Intent i = started();
		assertEquals(ScreenRenderer.class.getName(), i.getComponent().getClassName());
		assertEquals("nowhere", i.getStringExtra("name"));
		// A URL outside the app scheme is handed to the system as ACTION_VIEW with the URL
		// unchanged.
		FMUriLauncher.launchUri(app, Uri.parse("https://www.example.com/"));
		i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.example.com/", i.getDataString());
	}

	@Test
	public void bannerAdsRotateAmongLiveOnes() {
		AdEngine.synchronize(app);
		String first = AdEngine.getNextAd(app).serverId;
		String second = AdEngine.getNextAd(app).serverId;
		assertTrue(first.matches("A1|A2") && second.matches("A1|A2"));
		// Two picks differ, and the third pick equals the first, so the two live banners
		// alternate.
		assertFalse(first.equals(second));
		assertEquals(first, AdEngine.getNextAd(app).serverId);
		// The coupon is left out of banner rotation but is still stored as live.
		assertTrue(AdEngine.queryHasResults(app, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null));
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://offer?offer=A1"));
		Intent i = started();
		assertEquals(FullScreenAdView.class.getName(), i.getComponent().getClassName());
		// The ad extra is a local rowid, so it is checked against the row whose serverId is A1.
		assertTrue(AdEngine.queryHasResults(app, "SELECT rowid FROM ads WHERE rowid = ? AND serverId = 'A1'",
				new String[] { Long.toString(i.getLongExtra("ad", 0)) }));
	}

}
