/*
 * Robolectric tests that drive the exhibitor, product, offer, library and local-place screens the
 * way a user does: tapping dashboard buttons, following WebView links, clicking list rows and
 * dialog buttons, then checking page HTML, list row texts, started intents and database rows. Each
 * test gets its Application from SampleShow.newProcess, then either launches and syncs through
 * dashboard() or calls SampleShow.install and opens screens directly. The helpers share the
 * application's queue of started activities: every action is followed by next() to take the one
 * screen it started, so queued intents must be drained first, as dashboard() does. Downloads run
 * only when a test builds DownloadsManager itself and then polls userDownloads.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talnora.android.followme.SampleShow.count;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.stub.EventServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Exhibitors, products, offers, library and local places, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorJobsTest {
	/**
	 * The fleet PDF handout of the first exhibitor; it is used as the url parameter of handout
	 * links and its download is found under id 1001.
	 */
	private static final String FLEET = "http://static.vendor.example/asceports13/files/fleet.pdf";
	private Application app;
	/**
	 * The app's own link scheme from fm_shortcode; every in-app link the tests build or follow
	 * starts with it.
	 */
	private String scheme;

	@Before
	public void setUp() throws Exception {
		app = SampleShow.newProcess();
		scheme = app.getString(R.string.fm_shortcode);
	}

	/** Launches the app, lets it sync and opens the dashboard it leads to. */
	private ScreenRenderer dashboard() throws Exception {
		// The launcher's sync is finished before the dashboard is opened, so the dashboard shows
		// synced data.
		StartExample.finishSync(StartExample.launch());
		ScreenRenderer dash = (ScreenRenderer) StartExample.open(StartExample.dashboardIntent());
		// Drains every activity the launch queued, so the next next() returns only what the
		// following action starts.
		while (next() != null) {
		}
		return dash;
	}

	/** Taps the dashboard button leading to target and returns what it starts. */
	private Intent button(ScreenRenderer dash, String target) {
		String url = scheme + "://" + target;
		// Checks the dashboard actually has a button that navigates there, so a missing button
		// fails here with the target as message rather than later with a null intent.
		assertTrue(target, StartExample.html(dash).contains("document.location='" + url + "'"));
		return link(dash, url);
	}

	/** Follows a link of the screen's page as its WebView hands it over. */
	private Intent link(HTMLView screen, String url) {
		// Calls the WebView client hook directly, as the WebView would on a tap, then runs posted
		// main-thread work such as dialogs before taking the started activity.
		screen.shouldOverrideUrlLoading(screen.webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return next();
	}

	private Intent next() {
		// Each call removes one started activity from the queue; null means nothing more was
		// started.
		return shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		return (T) StartExample.open(intent);
	}

	private static Intent clickRow(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// Builds the row's view and clicks it with the adapter's own item id, as a real tap would
		// deliver it.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return shadowOf(screen.getApplication()).getNextStartedActivity();
	}

	/** The text each row shows: its caption, title, section header or plain text. */
	private static List<String> rows(ListActivity screen) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, screen.getListView());
			// The ids are tried in this order and the first one present wins, so a row with both
			// caption and title reports its caption; rows with none of them are left out, so the
			// list can be shorter than the adapter count.
			for (int id : new int[] {R.id.caption, R.id.title, R.id.list_header_title, android.R.id.text1}) {
				if (row.findViewById(id) != null) {
					texts.add(((TextView) row.findViewById(id)).getText().toString());
					break;
				}
			}
		}
		return texts;
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private String html(Activity screen) {
		return StartExample.html(screen);
	}

	/** The exhibitor list the launcher's All Exhibitors button opens. */
	private Exhibitors allExhibitors() throws Exception {
		// Goes through the launcher, so this list is the one the All Exhibitors button opens, not
		// one started by a bare intent.
		ExhibitorLauncher launcher = open(button(dashboard(), "exhibitors"));
		launcher.findViewById(R.id.allExhibitorsButton).performClick();
		return open(next());
	}

	/** Types into the search box and waits for the list's background filter to finish. */
	private static List<String> search(ListActivity screen, String text) throws Exception {
		((EditText) screen.findViewById(R.id.searchText)).setText(text);
		// The filter runs off the main thread; forty rounds of a 25 ms sleep plus a main-looper
		// idle, about one second, let its results post back before the rows are read.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return rows(screen);
	}

	private ExhibitorDetail exhibitor(long id) throws Exception {
		// Takes the row id, not the server id: in the sample data row 1 is the exhibitor whose
		// server id is 1001.
		return open(new Intent(app, ExhibitorDetail.class).putExtra("id", id));
	}

	private AlertDialog dialog() {
		// The shadow keeps the latest dialog even after it is dismissed, so a later call can
		// return a dialog that is no longer showing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The WebView reports that it has loaded the page, as a device's does once it is there. */
	private static <T extends HTMLView> T loaded(T page) {
		// Pages never finish loading by themselves under the test runner, so scripts a screen
		// holds back until load only run after this call.
		shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "file:///android_asset/index.html");
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	private Intent press(AlertDialog dialog, int button) {
		// Clicks the button, runs the work it posts, then returns whatever activity it started, or
		// null.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return next();
	}

	/** Waits for the downloads service to finish the handout's download; returns its file. */
	private String downloaded(String id) throws Exception {
		// Polls on the test thread while the service downloads in the background: 200 tries 50 ms
		// apart, about 10 s, before giving up with null.
		for (int i = 0; i < 200; i++) {
			Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT localPath FROM userDownloads WHERE id = ? AND completed = 1", new String[] {id});
			String path = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			if (path != null) {
				return path;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void exhibitorsBrowseByCategoryByLocationAndAll() throws Exception {
		ExhibitorLauncher launcher = open(button(dashboard(), "exhibitors"));
		// Category rows carry their exhibitor count; Equipment (2) covers its Cranes and Dredgers
		// subcategories with one exhibitor each.
		launcher.findViewById(R.id.allCategoriesButton).performClick();
		ExhibitorCategories top = open(next());
		assertEquals(Arrays.asList("Equipment (2)", "Services (1)"), rows(top));
		ExhibitorCategories equipment = open(clickRow(top, 0));
		assertEquals(Arrays.asList("Cranes (1)", "Dredgers (1)"), rows(equipment));
		Exhibitors cranes = open(clickRow(equipment, 0));
		assertEquals(Arrays.asList("HarborCrane Systems"), rows(cranes));
		launcher.findViewById(R.id.allLocationsButton).performClick();
		ExhibitorLocations places = open(next());
		// Location rows come sorted by name; row 0, Conference Level 2, holds only HarborCrane
		// Systems.
		assertEquals(Arrays.asList("Conference Level 2", "Exhibit Hall A"), rows(places));
		assertEquals(Arrays.asList("HarborCrane Systems"), rows((Exhibitors) open(clickRow(places, 0))));
		launcher.findViewById(R.id.allExhibitorsButton).performClick();
		assertEquals(Arrays.asList("Atlantic Dredging Co.", "HarborCrane Systems", "Maritime Consulting Group"), rows((Exhibitors) open(next())));
	}

	@Test
	public void exhibitorListSearchesNameAndBoothAndFiltersFavorites() throws Exception {
		Exhibitors list = allExhibitors();
		// Search matches names case-insensitively ("crane") and booth numbers ("103"); an empty
		// search brings back all three.
		assertEquals(Arrays.asList("HarborCrane Systems"), search(list, "crane"));
		assertEquals(Arrays.asList("Maritime Consulting Group"), search(list, "103"));
		assertEquals(3, search(list, "").size());
		// Bookmarks row 0, Atlantic Dredging Co.; action bar item 0 then toggles the bookmarked
		// filter and item 1 the visited filter.
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.bookmark).performClick();
		ActionBar bar = (ActionBar) list.findViewById(R.id.action_bar);
		list.onItemPressed(bar, 0);
		assertEquals(Arrays.asList("Atlantic Dredging Co."), rows(list));
		list.onItemPressed(bar, 1);
		// Both filters at once leave nothing, since the only bookmarked exhibitor is not visited;
		// toggling both off restores all three.
		assertEquals(new ArrayList<String>(), rows(list));
		list.onItemPressed(bar, 0);
		list.onItemPressed(bar, 1);
		assertEquals(3, rows(list).size());
	}

	@Test
	public void exhibitorDetailShowsTheExhibitor() throws Exception {
		ExhibitorDetail detail = open(clickRow(allExhibitors(), 0));
		String page = html(detail);
		for (String shown : new String[] {"<h1>Atlantic Dredging Co.</h1>", "http://static.vendor.example/asceports13/images/logo1.png",
				"href=\"http://www.atlantic-dredging.example\"", "tel:+15550102000", "<li>Rita Alvarez</li>", "<th>Founded</th><td>1987</td>",
				"href=\"mailto:press@atlantic-dredging.example\">press@atlantic-dredging.example</a>", "Dredging Workshop @", "<li>Dredgers</li>",
				"Fleet tour (2m 5s)", "booth://1:1", "Fleet overview", "Podcast: Dredging 101", "Cutter Suction Dredger CSD-650",
				"rateExhibitor://exhibitor=1001", scheme + "://mapRouting", scheme + "://requestMeeting"}) {
			// Each expected fragment is its own failure message, so a failing run names the piece
			// missing from the page.
			assertTrue(shown, page.contains(shown));
		}
	}

	@Test
	public void exhibitorBookmarkIsStoredAndSynced() throws Exception {
		ExhibitorDetail detail = open(clickRow(allExhibitors(), 0));
		// Action bar item 0 on the detail page toggles the bookmark, writing a tag row and a
		// Tagged Exhibitor statistic.
		detail.onItemPressed(detail.actionBar, 0);
		assertEquals(1, count("SELECT count(*) FROM userExhibitorTags WHERE exhibitorServerId = '1001' AND isDeleted = 0"));
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Tagged Exhibitor' AND serverId = '1001'"));
		StartExample.finishSync(open(link(detail, scheme + "://sync")));
		// After the sync the tag is marked synced and flagged as coming from the server.
		assertEquals(1, count("SELECT count(*) FROM userExhibitorTags WHERE exhibitorServerId = '1001' AND isDeleted = 0 AND synced = 1 AND isFromServer = 1"));
		ExhibitorDetail again = exhibitor(1);
		// Opening the same exhibitor by row id 1 shows it bookmarked, linking row 1 to server id
		// 1001.
		assertTrue(html(again).contains("class=\"bookmarked\""));
		again.onItemPressed(again.actionBar, 0);
		// Untagging keeps the row with isDeleted 1 and synced 0 rather than deleting it, so the
		// removal can still be synced.
		assertEquals(1, count("SELECT count(*) FROM userExhibitorTags WHERE exhibitorServerId = '1001' AND isDeleted = 1 AND synced = 0"));
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Untagged Exhibitor'"));
	}

	@Test
	public void exhibitorMarkedVisitedShowsInTheVisitedFilter() throws Exception {
		Exhibitors list = allExhibitors();
		// Row 1 is HarborCrane Systems, server id 1002.
		ExhibitorDetail detail = open(clickRow(list, 1));
		link(detail, scheme + "://toggleVisit");
		assertEquals(1, count("SELECT count(*) FROM userExhibitorVisits WHERE exhibitorServerId = '1002' AND isDeleted = 0"));
		assertTrue(html(exhibitor(2)).contains("class=\"visited\""));
		// Item 1 is the visited filter; the list opened earlier reflects the new visit.
		list.onItemPressed((ActionBar) list.findViewById(R.id.action_bar), 1);
		assertEquals(Arrays.asList("HarborCrane Systems"), rows(list));
	}

	@Test
	public void exhibitorHandoutIsDownloadedThenOpened() throws Exception {
		ExhibitorDetail detail = open(clickRow(allExhibitors(), 0));
		String handout = scheme + "://handout?url=" + FLEET;
		assertTrue(html(detail).contains(handout));
		link(detail, handout);
		assertEquals("What would you like to do with this handout?", shadowOf(dialog()).getTitle().toString());
		// The neutral button queues the download and starts the downloads service, which the test
		// then builds from that started intent.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		// startCommand(0, 1) delivers the command with no flags and start id 1.
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		String path = downloaded("1001");
		service.destroy();
		// The downloaded bytes must be a real PDF, whose files begin with "%PDF".
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").startsWith("%PDF"));
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Downloading Exhibitor Handout' AND serverId = '1001' AND subId = '1001'"));
		link(detail, handout);
		// Once the download is complete, the handout dialog's positive button reads Open instead.
		assertEquals("Open", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Intent chooser = press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The chooser wraps a view intent for the local file with the PDF type.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(path, view.getData().getPath());
	}

	@Test
	public void exhibitorAndListedVideosPlay() throws Exception {
		ScreenRenderer dash = dashboard();
		Videos videos = open(button(dash, "videos"));
		// Videos are listed by title; row 0 plays the crane demo.
		assertEquals(Arrays.asList("Crane demo", "Fleet tour"), rows(videos));
		VideoPlayer player = open(clickRow(videos, 0));
		assertEquals("http://static.vendor.example/asceports13/files/crane-demo.mp4", shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		ExhibitorDetail detail = exhibitor(1);
		String video = scheme + "://video?url=http://static.vendor.example/asceports13/files/fleet-tour.mp4";
		assertTrue(html(detail).contains(video));
		// A video link on an exhibitor page opens the same player with the URL from the link.
		player = open(link(detail, video));
		assertEquals("http://static.vendor.example/asceports13/files/fleet-tour.mp4", shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
	}

	@Test
	public void exhibitorRatingIsStoredForThatExhibitor() throws Exception {
		ExhibitorDetail detail = open(clickRow(allExhibitors(), 0));
		Intent rate = link(detail, "rateExhibitor://exhibitor=1001");
		// The rate link resolves to survey 1002, the exhibitor survey of the sample show, with the
		// exhibitor's server id as otherId.
		assertEquals("1002", rate.getStringExtra("surveyId"));
		assertEquals("1001", rate.getStringExtra("otherId"));
		// Question views are found by the numeric ids 5 and 7, a rating bar and a text field.
		SurveyEntity survey = open(rate);
		((RatingBar) survey.findViewById(5)).setRating(4);
		((EditText) survey.findViewById(7)).setText("Helpful staff");
		survey.onItemPressed(null, 0);
		// The rating is stored as the float text '4.0' in an answer tied to the response for this
		// survey and exhibitor.
		assertEquals(1, count("SELECT count(*) FROM survey_responses r INNER JOIN survey_response_answers a ON a.surveyId = r.rowid WHERE r.surveyServerId = '1002' AND r.otherId = '1001' AND a.value = '4.0'"));
		// Submitting through action bar item 0 closes the survey screen.
		assertTrue(survey.isFinishing());
	}

	@Test
	public void surveyFirstChoiceIsSentAndAStoredChoiceShowsAgain() throws Exception {
		SampleShow.install();
		// Exhibitors are rated with the session survey: question 2 asks the level (Too basic, About right, Too advanced), 4 takes a comment
		SyncEngine.getShowRecord(app).put("exhibitor_survey_id", "1001");
		ExhibitorDetail detail = exhibitor(1);
		// Question 2's spinner is left at its first choice, so only the comment is entered.
		SurveyEntity survey = open(link(detail, "rateExhibitor://exhibitor=1001"));
		((EditText) survey.findViewById(4)).setText("Fine");
		survey.onItemPressed(null, 0);
		SyncEngine.sendUserInformation(app);
		// EventServer.LAST_UPDATE holds the last body posted to the stub server; answer index 1 is
		// question 2's level.
		JSONObject level = new JSONObject(System.getProperty(EventServer.LAST_UPDATE)).getJSONArray("survey").getJSONObject(0).getJSONArray("a").getJSONObject(1);
		// The untouched first choice is still sent, as idx 1 with value 0.
		assertEquals("1=0", level.get("idx") + "=" + level.get("v"));
		// A device reports a selection only when it changes
		survey = open(link(detail, "rateExhibitor://exhibitor=1001"));
		((Spinner) survey.findViewById(2)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) survey.findViewById(4)).setText("Fine");
		survey.onItemPressed(null, 0);
		Spinner shown = (Spinner) ((SurveyEntity) open(link(detail, "rateExhibitor://exhibitor=1001"))).findViewById(2);
		// Column 1 of the spinner's cursor holds the choice text; the second submission's choice
		// is what a reopened survey shows.
		assertEquals("About right", ((Cursor) shown.getSelectedItem()).getString(1));
	}

	@Test
	public void aStoredChoiceShowsAgainAfterAShowUpdateRemovedAnotherChoice() throws Exception {
		SampleShow.install();
		SyncEngine.getShowRecord(app).put("exhibitor_survey_id", "1001");
		// The update dropped "Too basic": the level's choices are About right (1) and Too advanced (2)
		FMDatabase.getDatabase(app).execSQL("DELETE FROM surveyQuestionChoices WHERE choice = ?", new Object[] {"Too basic"});
		ExhibitorDetail detail = exhibitor(1);
		SurveyEntity survey = open(link(detail, "rateExhibitor://exhibitor=1001"));
		((Spinner) survey.findViewById(2)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) survey.findViewById(4)).setText("Fine");
		survey.onItemPressed(null, 0);
		Spinner shown = (Spinner) ((SurveyEntity) open(link(detail, "rateExhibitor://exhibitor=1001"))).findViewById(2);
		// The reopened survey shows Too advanced, not whatever now sits at the stored number's
		// position.
		assertEquals("Too advanced", ((Cursor) shown.getSelectedItem()).getString(1));
	}

	@Test
	public void productsBrowseByCategoryToTheProductPage() throws Exception {
		// Product categories nest three levels, and only the leaf category opens the product list.
		ProductCategories top = open(button(dashboard(), "products"));
		assertEquals(Arrays.asList("Equipment", "Services"), rows(top));
		ProductCategories equipment = open(clickRow(top, 0));
		assertEquals(Arrays.asList("Cranes", "Dredgers"), rows(equipment));
		ProductCategories dredgers = open(clickRow(equipment, 1));
		assertEquals(Arrays.asList("Cutter suction"), rows(dredgers));
		Products list = open(clickRow(dredgers, 0));
		assertEquals(Arrays.asList("Cutter Suction Dredger CSD-650"), rows(list));
		ProductDetail detail = open(clickRow(list, 0));
		String page = html(detail);
		for (String shown : new String[] {"<h1>Cutter Suction Dredger CSD-650</h1>", scheme + "://exhibitor?exhibitor=1001\">Atlantic Dredging Co.",
				scheme + "://survey?survey=1002&amp;otherId=1001", "productpicture://1", "productvideo://1", "producthandout://1", "<li>Dredgers</li>", "<li>Cutter suction</li>"}) {
			assertTrue(shown, page.contains(shown));
		}
		// The picture link starts the viewer with the picture's title and URL, and opening it
		// checks that the screen starts.
		Intent picture = link(detail, "productpicture://1");
		assertEquals("Side view", picture.getStringExtra("title"));
		assertEquals("http://static.vendor.example/asceports13/images/product1-a.png", picture.getStringExtra("url"));
		open(picture);
	}

	@Test
	public void specialOffersAndSponsorBannersLeadToTheirPages() throws Exception {
		ScreenRenderer dash = dashboard();
		SpecialOffers offers = open(button(dash, "offers"));
		assertEquals(2, offers.getListAdapter().getCount());
		Intent exhibitor = clickRow(offers, 0);
		assertEquals(ExhibitorDetail.class.getName(), className(exhibitor));
		// Offer row 0 opens exhibitor row 2 directly.
		assertEquals(2L, exhibitor.getLongExtra("id", 0));
		// A coupon with tap areas shows its landing page through SpecialOfferDetail; a tap runs the first area's action
		assertTrue(open(clickRow(offers, 1)).isFinishing());
		SpecialOfferDetail offer = open(next());
		assertTrue(html(offer).contains("<img src=\"http://static.vendor.example/asceports13/images/coupon2-page.png\""));
		// A down and up at (10,10) 40 ms apart is a tap inside the first tap area.
		offer.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		offer.webView.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(html(open(next())).contains("<h1>Atlantic Dredging Co.</h1>"));
		// Exactly one screen started from the tap.
		assertNull(next());
		// Once the banner images are cached, each dashboard shows the next live banner
		Set<String> banners = new HashSet<String>();
		for (int i = 1; i <= 2; i++) {
			// The banner images are fetched first; passing true is taken here to allow fetching,
			// and each must come back non-null.
			assertNotNull(ImageCaching.imageForURL(app, "http://static.vendor.example/asceports13/images/banner" + i + ".png", true));
		}
		for (int i = 1; i <= 2; i++) {
			dash = (ScreenRenderer) StartExample.open(new Intent(app, ScreenRenderer.class).putExtra("name", "dashboard"));
			banners.add(StartExample.first("id=\"banner\"><a href=\"(.*?)\"", html(dash)));
		}
		String banner = scheme + "://exhibitor?exhibitor=1001&ad=1001";
		assertEquals(new HashSet<String>(Arrays.asList(banner, scheme + "://exhibitors")), banners);
		// The banner link opens exhibitor row 1 and logs an Ad Clicked statistic for ad 1001.
		assertEquals(1L, link(dash, banner).getLongExtra("id", 0));
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Ad Clicked' AND serverId = '1001'"));
		assertEquals(FullScreenAdView.class.getName(), className(link(dash, scheme + "://offer?offer=1004")));
	}

	@Test
	public void libraryBookShowsItsPurchaseLinks() throws Exception {
		Library library = open(button(dashboard(), "library"));
		// Books are listed by title; row 1 is the handbook.
		assertEquals(Arrays.asList("Coastal Engineering Manual", "Port Designer's Handbook"), rows(library));
		BookDetail book = open(clickRow(library, 1));
		String page = html(book);
		assertTrue(page.contains("<h1>Port Designer's Handbook</h1>") && page.contains("The standard reference for port layout"));
		String ebook = "http://www.eventapp.example/asceports13/books/handbook-ebook.html";
		assertTrue(page.contains("<a href=\"" + ebook + "\">E-book</a>"));
		// A purchase link leaves the app as a plain view intent for the same URL.
		Intent buy = link(book, ebook);
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(ebook, buy.getDataString());
	}

	@Test
	public void localBusinessOpensItsWebsiteMapAndDialer() throws Exception {
		LocalPlaceCategories types = open(button(dashboard(), "localPlaces"));
		assertEquals(Arrays.asList("Hotels", "Restaurants"), rows(types));
		LocalBusinesses restaurants = open(clickRow(types, 1));
		// Section headers such as "Restaurants - Cafes" are rows too, so the grill is at position
		// 3.
		assertEquals(Arrays.asList("Restaurants - Cafes", "Pier 9 Coffee", "Restaurants - Seafood", "Harbourview Grill"), rows(restaurants));
		LocalPlaceDetail grill = open(clickRow(restaurants, 3));
		assertEquals("Harbourview Grill", ((TextView) grill.findViewById(R.id.title)).getText().toString());
		IGeoPoint center = ((CustomMapView) grill.findViewById(R.id.mapview)).getMapCenter();
		// The map stores microdegrees (E6); dividing by 1E6 gives degrees, compared within 0.001.
		assertEquals(40.7003, center.getLatitudeE6() / 1E6, 0.001);
		assertEquals(-74.0122, center.getLongitudeE6() / 1E6, 0.001);
		grill.findViewById(R.id.website).performClick();
		assertEquals("http://www.eventapp.example/asceports13/local/grill.html", next().getDataString());
		grill.findViewById(R.id.location).performClick();
		// The address goes into a maps query with '+' in place of spaces.
		assertEquals("http://maps.google.com/maps?q=12+Pier+Road", next().getDataString());
		grill.findViewById(R.id.phone).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 555 030 1000", dial.getDataString());
	}

	@Test
	public void exhibitorLinksCategoryNestingAndAnEmptySearch() throws Exception {
		SampleShow.install();
		// A category lists the exhibitors of its subcategories too
		ExhibitorCategories equipment = open(new Intent(app, ExhibitorCategories.class).putExtra("parentId", 1L).putExtra("category", "Equipment"));
		equipment.findViewById(R.id.allExhibitorsButton).performClick();
		assertEquals(Arrays.asList("Atlantic Dredging Co.", "HarborCrane Systems"), rows((Exhibitors) open(next())));
		// An unknown category id falls back to the full list of three.
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://exhibitors?category=99"));
		Exhibitors all = open(next());
		assertEquals(3, rows(all).size());
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://exhibitors?location=1002"));
		assertEquals(Arrays.asList("HarborCrane Systems"), rows((Exhibitors) open(next())));
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://exhibitor?exhibitor=1002"));
		// An exhibitor link by server id 1002 opens row id 2; an unknown id 99 starts nothing.
		assertEquals(2L, next().getLongExtra("id", 0));
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://exhibitor?exhibitor=99"));
		assertNull(next());
		assertEquals(new ArrayList<String>(), search(all, "zzz"));
		// A search with no matches shows the list's empty view.
		assertEquals(View.VISIBLE, all.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void exhibitorPageLinksOpenTheirScreens() throws Exception {
		SampleShow.install();
		ExhibitorDetail detail = exhibitor(1);
		Intent map = link(detail, "booth://1:1");
		assertEquals(TileMap.class.getName(), className(map));
		assertEquals(1L, map.getLongExtra("id", 0));
		assertEquals(1L, map.getLongExtra("initialBoothId", 0));
		assertEquals("1001", map.getStringExtra("selectedExhibitorId"));
		Intent route = link(detail, scheme + "://mapRouting");
		// Routing takes the exhibitor's server id as its destination.
		assertTrue(route.getBooleanExtra("routing", false) && "1001".equals(route.getStringExtra("destinationBooth")));
		Intent schedule = link(detail, scheme + "://addExhibitorToSchedule");
		assertEquals(EditEvent.class.getName(), className(schedule));
		// Adding to the schedule opens EditEvent with the exhibitor's row id.
		assertEquals(1L, schedule.getLongExtra("exhibitor", 0));
		Intent notes = link(detail, scheme + "://notes");
		assertEquals("exhibitor", notes.getStringExtra("type"));
		assertEquals("Atlantic Dredging Co.", notes.getStringExtra("linkedName"));
		// The page's first event link opens event row 2.
		assertEquals(2L, link(detail, StartExample.first("href=\"(event://.*?)\"", html(detail))).getLongExtra("id", 0));
		assertEquals("http://www.atlantic-dredging.example", link(detail, "http://www.atlantic-dredging.example").getDataString());
		Intent mail = link(detail, "mailto:sales@atlantic-dredging.example");
		// A mailto link puts its address into the email extra.
		assertEquals("sales@atlantic-dredging.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void exhibitorPageLeavesOutWhatTheShowTurnsOffAndTranslates() throws Exception {
		SampleShow.install();
		JSONObject show = SyncEngine.getShowRecord(app);
		// Turns off locating on the map, routing and notes, and hides the visited button.
		show.getJSONObject("features").put("locateExhibitorOnMap", false).put("mapRouting", false).put("hideVisitedButton", true).put("exhibitorNotes", false);
		// Without an exhibitor survey the page has no rate link.
		show.remove("exhibitor_survey_id");
		String page = html(exhibitor(1));
		assertTrue(page.contains("$('#map').hide();$('#notes').hide();$('#visited').hide();</script></body>"));
		assertTrue(!page.contains("://mapRouting") && !page.contains("rateExhibitor"));
		ActionBar bar = (ActionBar) ((Exhibitors) open(new Intent(app, Exhibitors.class))).findViewById(R.id.action_bar);
		// With the visited button hidden, the list's last action bar group keeps one child.
		assertEquals(1, ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildCount());
		// With language fr the pages read the French translation rows for the exhibitor's name and
		// categories.
		app.getSharedPreferences("Prefs", 0).edit().putString("language", "fr").commit();
		page = html(exhibitor(1));
		assertTrue(page.contains("<h1>Dragage Atlantique</h1>") && page.contains("<li>Dragues</li>"));
		assertTrue(html(exhibitor(2)).contains("<li>Grues</li>"));
	}

	@Test
	public void handoutDialogOffersWhatTheHandoutAllows() throws Exception {
		SampleShow.install();
		ExhibitorDetail detail = exhibitor(1);
		String podcast = "http://static.vendor.example/asceports13/files/dredging101.mp3";
		link(detail, scheme + "://handout?url=" + podcast);
		// For this podcast handout the dialog's message tells the user back cancels.
		assertEquals("Press back to cancel.", shadowOf(dialog()).getMessage().toString());
		Intent stream = press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Positive streams the podcast as audio from its remote URL.
		assertEquals("audio/*", stream.getType());
		assertEquals(podcast, stream.getDataString());
		link(detail, scheme + "://handout?url=" + podcast);
		Intent email = press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Negative opens an email whose subject names the handout and the exhibitor, URL-encoded,
		// with the handout URL as body.
		assertEquals("mailto:?subject=Podcast%3A%20Dredging%20101%20from%20Atlantic%20Dredging%20Co.&body=" + Uri.encode(podcast), email.getDataString());
		SyncEngine.getShowRecord(app).getJSONObject("features").put("emailExhibitorHandouts", false);
		link(detail, scheme + "://handout?url=" + FLEET);
		// With emailing off, the negative button becomes Cancel.
		assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog().dismiss();
		link(detail, scheme + "://handout?url=http://static.vendor.example/asceports13/files/unknown.pdf");
		// A URL that is not one of the exhibitor's handouts shows no new dialog (the latest is the
		// one dismissed above) and starts nothing.
		assertTrue(!dialog().isShowing() && next() == null);
	}

	@Test
	public void lockedHandoutDownloadAsksForACodeAndTheRefusalHolds() throws Exception {
		SampleShow.install();
		// Marks exhibitor handouts as locked, so a download first asks for an unlock code.
		SyncEngine.getShowRecord(app).getJSONObject("features").getJSONObject("locked").put("exhibitorHandouts", true);
		ExhibitorDetail detail = exhibitor(1);
		link(detail, scheme + "://handout?url=" + FLEET);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog code = dialog();
		assertEquals("Enter Code", shadowOf(code).getTitle().toString());
		((EditText) code.findViewById(R.id.unlock_code)).setText("1234");
		press(code, AlertDialog.BUTTON_POSITIVE);
		// Waits up to 5 s while the code dialog or a progress dialog is still the latest one,
		// running main-thread work each round.
		for (int i = 0; i < 100 && (dialog() == code || dialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The refused code gives an error toast and the code dialog again.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Unlocking Features"));
		assertEquals("Enter Code", shadowOf(dialog()).getTitle().toString());
		assertEquals(0, count("SELECT count(*) FROM userDownloads"));
		// No download row and no service start after a refusal.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void handoutsOutsideTheirWindowAreLeftOutAndTheirDownloadsDeleted() throws Exception {
		SampleShow.install();
		String page = html(exhibitor(1));
		// Only the handout inside its date window is on the page.
		assertTrue(page.contains("Fleet overview") && !page.contains("Price list 2025") && !page.contains("Dredger launch brochure"));
		// Downloads of a live, an expired and a removed handout
		File[] files = new File[3];
		// 1001 is the live handout, 1004 an expired one and 99 one no longer in the show.
		String[] ids = {"1001", "1004", "99"};
		for (int i = 0; i < 3; i++) {
			files[i] = new File(app.getFilesDir(), ids[i] + ".pdf");
			Files.write(files[i].toPath(), new byte[] {1});
			UserDatabase.getDatabase(app).execSQL("INSERT INTO userDownloads (type, owningServerId, id, url, localPath, completed) VALUES ('exhibitorHandout', '1001', ?, 'x', ?, 1)",
					new Object[] {ids[i], files[i].getAbsolutePath()});
		}
		// Started without an intent, the service still checks the stored downloads.
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class).create().startCommand(0, 1);
		// Waits up to 5 s for the rows to drop to one.
		for (int i = 0; i < 100 && count("SELECT count(*) FROM userDownloads") > 1; i++) {
			Thread.sleep(50);
		}
		service.destroy();
		assertEquals(1, count("SELECT count(*) FROM userDownloads WHERE id = '1001'"));
		// Only the live handout's file and row remain; the others' files are deleted too.
		assertTrue(files[0].exists() && !files[1].exists() && !files[2].exists());
	}

	@Test
	public void productVideoAndHandoutFollowTheirDownloads() throws Exception {
		SampleShow.install();
		ProductDetail detail = open(new Intent(app, ProductDetail.class).putExtra("id", 1L));
		link(detail, "productvideo://1");
		// Positive streams the product video in VideoPlayer from its remote URL.
		Intent stream = press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(VideoPlayer.class.getName(), className(stream));
		assertEquals("http://static.vendor.example/asceports13/files/dredger.mp4", stream.getDataString());
		link(detail, "productvideo://1");
		// Neutral queues a download recorded with the product's owner, the video id and its name.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, count("SELECT count(*) FROM userDownloads WHERE type = 'Video' AND owningServerId = '1001' AND id = '1' AND name = 'Dredger at work'"));
		// Marks the download complete by hand, so the next dialog plays the local file.
		UserDatabase.getDatabase(app).execSQL("UPDATE userDownloads SET completed = 1, localPath = '/sdcard/1.mp4'");
		link(detail, "productvideo://1");
		assertEquals("file:///sdcard/1.mp4", press(dialog(), AlertDialog.BUTTON_POSITIVE).getDataString());
		link(detail, "producthandout://1");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT count(*) FROM userDownloads WHERE type = 'productHandout' AND name = 'Datasheet'"));
		// Product search also finds a term that is not in the product's name.
		assertEquals(Arrays.asList("Ship-to-Shore Crane STS-65"), search((Products) open(new Intent(app, Products.class)), "twin-lift"));
	}

	@Test
	public void aDownloadMarksOnlyItsOwnItem() throws Exception {
		SampleShow.install();
		ExhibitorDetail exhibitor = exhibitor(1);
		link(exhibitor, scheme + "://handout?url=" + FLEET);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		// The exhibitor page hides only the spinner of the handout being downloaded.
		assertEquals("javascript:hideStuff('videospinner_1001')", shadowOf(exhibitor.webView).getLastLoadedUrl());
		ProductDetail product = open(link(exhibitor, scheme + "://product?product=1001"));
		link(product, "productvideo://1");
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		// The product page uses its own marker name for the product video, spinner_1.
		assertEquals("javascript:hideStuff('spinner_1');", shadowOf(product.webView).getLastLoadedUrl());
	}

	@Test
	public void theMarkersWaitForTheExhibitorPageToLoad() throws Exception {
		SampleShow.install();
		ActivityController<ExhibitorDetail> page = Robolectric.buildActivity(ExhibitorDetail.class, new Intent(app, ExhibitorDetail.class).putExtra("id", 1L)).setup();
		StartExample.opened.add(page);
		shadowOf(Looper.getMainLooper()).idle();
		// No marker script runs before the page reports that it has loaded.
		assertNull(shadowOf(page.get().webView).getLastLoadedUrl());
		assertEquals("javascript:hideStuff('videospinner_1001')", shadowOf(loaded(page.get()).webView).getLastLoadedUrl());
	}

	@Test
	public void aDownloadFinishedWhileThePageWasAwayShowsDoneOnBack() throws Exception {
		SampleShow.install();
		ActivityController<ProductDetail> page = Robolectric.buildActivity(ProductDetail.class, new Intent(app, ProductDetail.class).putExtra("id", 1L)).setup();
		StartExample.opened.add(page);
		loaded(page.get());
		link(page.get(), "producthandout://1");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		open(link(page.get(), "productpicture://1"));
		// The product page is stopped while the handout downloads.
		page.pause().stop();
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertNotNull(downloaded("1"));
		service.destroy();
		page.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After restart and resume the page swaps the spinner for a chevron for the download that
		// finished while it was away.
		assertEquals("javascript:$('#spinner_1').attr('src','file:///android_asset/chevron.png');", shadowOf(page.get().webView).getLastLoadedUrl());
	}

	@Test
	public void aShowDocumentDownloadMarksNoHandoutOrVideoSharingItsId() throws Exception {
		ScreenRenderer dash = dashboard();
		// Floor Plan is document 1002, as are the Dredging Workshop's recording and HarborCrane's video, both of an owner 1002
		ShowDocuments docs = open(button(dash, "documents"));
		// Position 1 with id 1 is the Floor Plan row.
		docs.getListView().performItemClick(null, 1, 1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		ExhibitorLauncher launcher = open(button(dash, "exhibitors"));
		launcher.findViewById(R.id.allExhibitorsButton).performClick();
		Exhibitors list = open(next());
		ExhibitorDetail dredging = open(clickRow(list, 0));
		EventDetail workshop = loaded((EventDetail) open(link(dredging, StartExample.first("href=\"(event://.*?)\"", html(dredging)))));
		// While the plan downloads the recording shows no spinner; once it is done the video shows no chevron
		String recording = scheme + "://handout?type=event&url=" + Uri.encode("http://static.vendor.example/asceports13/files/workshop.mp3");
		// The recording's marker is keyed by its whole handout link, so it is hidden as not
		// downloading.
		assertEquals("javascript:hideStuff('spinner_" + recording + "')", shadowOf(workshop.webView).getLastLoadedUrl());
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class).create().startCommand(0, 1);
		assertNotNull(downloaded("1002"));
		service.destroy();
		ExhibitorDetail crane = loaded((ExhibitorDetail) open(clickRow(list, 1)));
		// Once the plan is done the crane page shows its video as not downloaded, not done.
		assertEquals("javascript:hideStuff('videospinner_1002')", shadowOf(crane.webView).getLastLoadedUrl());
	}

	@Test
	public void productsOpensTheListOfALoneUncategorizedProduct() throws Exception {
		ScreenRenderer dash = dashboard();
		FMDatabase.getDatabase(app).execSQL("DELETE FROM productCategories");
		// Leaves only product row 1 and no categories.
		FMDatabase.getDatabase(app).execSQL("DELETE FROM products WHERE rowid > ?", new Object[] {1});
		// The products button then opens the product list directly instead of a category list.
		assertEquals(Arrays.asList("Cutter Suction Dredger CSD-650"), rows((Products) open(button(dash, "products"))));
	}

	@Test
	public void offersNeedALiveCoupon() throws Exception {
		SampleShow.install();
		// Loads the ads, coupons included, before the offers link is tried.
		AdEngine.synchronize(app);
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://offers"));
		assertEquals(SpecialOffers.class.getName(), className(next()));
		AdEngine.getDatabase(app).execSQL("UPDATE ads SET live = 0 WHERE type = 'coupon'");
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://offers"));
		// With no live coupon the offers link starts nothing.
		assertNull(next());
		ScreenRenderer dash = (ScreenRenderer) StartExample.open(new Intent(app, ScreenRenderer.class).putExtra("name", "dashboard"));
		// The dashboard drops its offers button but keeps the library button.
		assertTrue(!html(dash).contains("://offers'") && html(dash).contains("://library'"));
	}
}
