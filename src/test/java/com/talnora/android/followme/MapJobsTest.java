/*
 * Robolectric tests, with native graphics so that drawing a map yields real pixels, open the map
 * screens on SampleShow's installed data. They check the intents started, dialogs, toasts, logged
 * statistics and the colours drawn. Helpers turn floor-plan coordinates into screen pixels through
 * the map's zoom level and offset, tap or long-press by dispatching MotionEvents, and pump the
 * main Looper so that posted work runs. Before each test, routes are reloaded and the saved route
 * is cleared, so a route from one test cannot reach the next. A ZoomButtons shadow runs the real
 * ZoomButtonsController constructor.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.asceports13.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Floor maps, booths on them, filters, routes, Wi-Fi position and the hit list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapJobsTest.ZoomButtons.class)
public class MapJobsTest {
	/**
	 * RGB values without alpha, compared with getPixel(...) & 0xffffff, for booth fills and the
	 * route line.
	 */
	static final int HIGHLIGHTED = 0xe90000, FAVORITED = 0xffee2c, VISITED = 0x34e200, FILTERED = 0xc14401, ROUTE = 0x1ab51a;
	/**
	 * The Application that SampleShow.install() set up for the current test.
	 */
	private Application app;

	@Before
	public void install() throws Exception {
		app = SampleShow.install();
		// MapRouter and FMApplication hold route state across tests, so both are reset before each
		// one.
		MapRouter.reloadRoutes();
		FMApplication.saveRoute(null);
	}

	/** Robolectric's own shadow skips the real constructor and leaves the map's zoom buttons without controls. */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons {
		/**
		 * Robolectric injects the ZoomButtonsController being constructed.
		 */
		@RealObject
		ZoomButtonsController real;

		@Implementation
		protected void __constructor__(View owner) {
			// Runs the framework constructor with the owner view, so the controller is built as on
			// a device.
			Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
		}
	}

	private Intent next() {
		// Pops the oldest started intent that no call has consumed yet, or returns null if there
		// is none. The tests therefore call next() once per expected screen, and
		// assertNull(next()) means nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String screen(Intent i) {
		// The fully qualified class name of the target activity, compared with X.class.getName().
		return i.getComponent().getClassName();
	}

	private static void idle() {
		// Runs the tasks now due on the main looper, so work posted by a click or a dialog takes
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TileMapView map(Activity tileMap) {
		return (TileMapView) tileMap.findViewById(R.id.mapview);
	}

	/** The map as the phone shows it. */
	private static Bitmap draw(TileMapView map) {
		// The bitmap matches the view's size, and draw() renders everything the view paints,
		// overlays included.
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		return shot;
	}

	private static float sx(TileMapView map, float x) {
		// Floor-plan units become screen pixels by scaling with zoomLevel, then shifting by the
		// offset. For example, zoomLevel 0.5 and offsetX 20 map x = 175 to 67.5.
		return x * map.zoomLevel - map.getOffsetX();
	}

	private static float sy(TileMapView map, float y) {
		return y * map.zoomLevel - map.getOffsetY();
	}

	/** The colour on screen at a point of the floor plan. */
	private static int colour(Bitmap shot, TileMapView map, float x, float y) {
		// The int cast truncates the screen position, and the mask drops alpha so the value can be
		// compared with the constants.
		return shot.getPixel((int) sx(map, x), (int) sy(map, y)) & 0xffffff;
	}

	/** The colour most of a booth shows, its caption aside. */
	private static int fill(Bitmap shot, TileMapView map, long booth) {
		// Finds the booth by rowid. The method returns -1 if no booth matches or if the box is too
		// small to scan. -1 can never equal a masked colour, which lies between 0 and 0xffffff.
		for (Booth b : map.booths) {
			if (b.rowid == booth) {
				Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
				int best = -1, most = 0;
				// A 2-pixel inset on every side skips the outline. Taking the most frequent colour
				// lets the fill outvote the caption text, which covers fewer pixels.
				for (int x = (int) sx(map, b.boundsX) + 2; x < sx(map, b.boundsX + b.boundsWidth) - 2; x++) {
					for (int y = (int) sy(map, b.boundsY) + 2; y < sy(map, b.boundsY + b.boundsHeight) - 2; y++) {
						int c = shot.getPixel(x, y) & 0xffffff;
						int n = counts.containsKey(c) ? counts.get(c) + 1 : 1;
						counts.put(c, n);
						// Strictly greater, so on a tie the colour that reached the count first
						// stays the answer.
						if (n > most) {
							best = c;
							most = n;
						}
					}
				}
				return best;
			}
		}
		return -1;
	}

	private static boolean shows(Bitmap shot, int colour) {
		// Returns at the first matching pixel; a miss scans every pixel of the shot.
		for (int x = 0; x < shot.getWidth(); x++) {
			for (int y = 0; y < shot.getHeight(); y++) {
				if ((shot.getPixel(x, y) & 0xffffff) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** A finger on the floor plan point; the map waits 300 ms for a second tap. */
	private static void tap(TileMapView map, float x, float y) throws Exception {
		// Both events share the down time t, and the up event comes 40 ms later, so the touch is a
		// short tap.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx(map, x), sy(map, y), 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, sx(map, x), sy(map, y), 0));
		// The real 450 ms sleep outlasts the map's 300 ms wait for a second tap, so the idle that
		// follows handles it as a single tap.
		Thread.sleep(450);
		idle();
	}

	private static void longPress(TileMapView map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx(map, x), sy(map, y), 0));
		// The finger stays down while the looper clock advances one second, which lets a
		// long-press callback fire. The up event then carries the advanced uptime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, sx(map, x), sy(map, y), 0));
		idle();
	}

	/** Lets the route worked out in the background reach the map. */
	private static void routed(TileMapView map) throws Exception {
		// Polls for up to 250 × 20 ms = 5 s of real time. Each pass idles the main looper so a
		// result posted back from the background can be applied. If the route is still null after
		// that, the assertion fails.
		for (int i = 0; i < 250 && map.route == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertNotNull(map.route);
	}

	private static List<String> places(TileMapView map) {
		List<String> places = new ArrayList<String>();
		// Keeps each place id once, in the order it first appears along the route. Nodes 1001,
		// 1001, 1002, 1001 give [1001, 1002].
		for (MapRouteNode node : map.route.points) {
			if (!places.contains(node.placeServerId)) {
				places.add(node.placeServerId);
			}
		}
		return places;
	}

	private static String title(Activity activity) {
		ActionBar bar = (ActionBar) activity.findViewById(R.id.action_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// The title is the first TextView in the bar with no click listener. The method
			// returns null if there is none.
			if (bar.getChildAt(i) instanceof TextView && !bar.getChildAt(i).hasOnClickListeners()) {
				return ((TextView) bar.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	/** The text each row of the list shows in the given view. */
	private static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, whatever
			// rows the ListView itself has laid out.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return rows;
	}

	private static void click(ListView list, int position) {
		// Passes the row view, position and adapter id as a real tap would, then lets the
		// resulting work run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Presses the action bar button the screen knows by this index (0 is the rightmost). */
	private static void press(Activity activity, int index) {
		// The bar's second child holds the buttons. Counting the index from its last child makes 0
		// the rightmost.
		ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.action_bar)).getChildAt(1);
		bar.getChildAt(bar.getChildCount() - 1 - index).performClick();
		idle();
	}

	private static ScreenRenderer dashboard(Context ctx) throws Exception {
		// The dashboard is the ScreenRenderer screen with name "dashboard".
		return (ScreenRenderer) StartExample.open(new Intent(ctx, ScreenRenderer.class).putExtra("name", "dashboard"));
	}

	/** The page's link followed as the screen's WebView would. */
	private static void follow(HTMLView page, String url) {
		// Calls the page's link handler directly, with the WebView found in its decor view,
		// instead of loading the URL.
		page.shouldOverrideUrlLoading(StartExample.webView(page.getWindow().getDecorView()), url);
		idle();
	}

	private static List<String> items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows in the dialog's list are TextViews themselves, so the whole row is cast.
			items.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return items;
	}

	private static void type(ExhibitorSearchList search, String text) {
		((EditText) search.findViewById(R.id.searchField)).setText(text);
		// Advancing the looper 600 ms lets search work that is posted with a delay after the text
		// changes run before rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The ids the app logged under this action, oldest first. */
	private List<String> logged(String action) {
		List<String> ids = new ArrayList<String>();
		// Ordering by rowid gives insertion order, so the list reads oldest first.
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT serverId FROM userStatistics WHERE action = ? ORDER BY rowid", new String[] {action});
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	@Test
	public void theMapsButtonListsThePlacesAndOpensATiledOrAStaticMap() throws Exception {
		// The dashboard is built from a synced show, so this test needs a fresh process and a full
		// launch instead of the installed data.
		SampleShow.newProcess();
		StartExample.finishSync(StartExample.launch());
		ScreenRenderer dashboard = (ScreenRenderer) StartExample.open(StartExample.dashboardIntent());
		assertTrue(StartExample.buttons(StartExample.html(dashboard)).contains("Maps"));
		assertTrue(StartExample.html(dashboard).contains("document.location='asceports13://places'"));
		follow(dashboard, "asceports13://places");
		Places places = (Places) StartExample.open(next());
		ListView list = places.getListView();
		assertEquals(Arrays.asList("Exhibit Hall A", "Conference Level 2", "Harbour Site Plan"), rows(list, android.R.id.text1));

		// the plan's image is in the image cache, as the launch leaves it
		Cursor c = FMDatabase.getDatabase(app).rawQuery("SELECT backgroundImage FROM places WHERE name = ?", new String[] {"Harbour Site Plan"});
		c.moveToFirst();
		ImageCaching.localPathForURL(app, c.getString(0), true);
		c.close();
		click(list, 2);
		Activity site = StartExample.open(next());
		assertTrue(site instanceof GraphicMap);
		assertEquals("Harbour Site Plan", title(site));
		// the map shows the cached copy
		String plan = shadowOf((WebView) site.findViewById(R.id.static_map)).getLastLoadedUrl();
		// The static map loaded a file URL whose file exists and is not empty.
		assertTrue(new File(Uri.parse(plan).getPath()).length() > 0);

		// Marked before the hall opens so its drawing shows them: booths of rowid 1 and 3 are
		// expected to carry these fills, and booth 2 the plain grey 0xcccccc.
		UserDatabase.toggleExhibitorBookmark(app, "1001");
		UserDatabase.toggleExhibitorVisited(app, "1003");
		click(list, 0);
		Activity hall = StartExample.open(next());
		assertEquals("Exhibit Hall A", title(hall));
		assertEquals(View.VISIBLE, hall.findViewById(R.id.compass_indicator).getVisibility());
		Bitmap shot = draw(map(hall));
		assertEquals(FAVORITED, fill(shot, map(hall), 1));
		assertEquals(VISITED, fill(shot, map(hall), 3));
		assertEquals(0xcccccc, fill(shot, map(hall), 2));
	}

	@Test
	public void anExhibitorsBoothAndASessionsRoomOpenOnTheirMaps() throws Exception {
		ExhibitorDetail exhibitor = (ExhibitorDetail) StartExample.open(new Intent(app, ExhibitorDetail.class).putExtra("id", 2L));
		// The link names place 2 and booth 6, as the initialBoothId extra and the map that opens
		// both show.
		assertTrue(StartExample.html(exhibitor).contains("booth://2:6"));
		follow(exhibitor, "booth://2:6");
		Intent located = next();
		assertEquals(6L, located.getLongExtra("initialBoothId", 0));
		// Exhibitor rowid 2 is logged under server id 1002.
		assertEquals(Arrays.asList("1002"), logged("Locate Exhibitor on Map"));
		Activity level2 = StartExample.open(located);
		assertEquals("Conference Level 2", title(level2));
		// Unlike Exhibit Hall A, this map hides its compass.
		assertEquals(View.GONE, level2.findViewById(R.id.compass_indicator).getVisibility());
		assertEquals(HIGHLIGHTED, fill(draw(map(level2)), map(level2), 6));

		EventDetail session = (EventDetail) StartExample.open(new Intent(app, EventDetail.class).putExtra("id", 2L));
		assertTrue(StartExample.html(session).contains("booth://4:1"));
		follow(session, "booth://4:1");
		Activity hall = StartExample.open(next());
		assertEquals(Arrays.asList("1002"), logged("Locate Event on Map"));
		assertEquals("Exhibit Hall A", title(hall));
		assertEquals(HIGHLIGHTED, fill(draw(map(hall)), map(hall), 4));
	}

	@Test
	public void aTapInsideALongSlantedEdgeOfAnOutlineOpensItsBooth() throws Exception {
		// booth 102's outline becomes its box cut along the diagonal, an edge of 192 units
		FMDatabase.getDatabase(app).execSQL("DELETE FROM boothCoordinates WHERE boothId = 2 AND orderNumber > 2");
		// The point lies just inside the slanted edge left by the delete, and the tap must still
		// resolve to exhibitor 2.
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		tap(map(hall), 420, 150);
		Intent exhibitor = next();
		assertEquals(ExhibitorDetail.class.getName(), screen(exhibitor));
		assertEquals(2L, exhibitor.getLongExtra("id", 0));
	}

	@Test
	public void tappingABoothOpensItsExhibitorARoomItsSessionsAndAnExitTheNextMap() throws Exception {
		// Room A drawn under booth 101: the tap opens the booth on top
		FMDatabase.getDatabase(app).execSQL("UPDATE booths SET boundsY = 90, boundsHeight = 460, boundsWidth = 180 WHERE number = ?", new Object[] {"Room A"});
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		TileMapView map = map(hall);
		// The point lies inside both booth 101 and the enlarged Room A, and the booth wins.
		tap(map, 175, 180);
		Intent exhibitor = next();
		assertEquals(ExhibitorDetail.class.getName(), screen(exhibitor));
		assertEquals(1L, exhibitor.getLongExtra("id", 0));
		// in booth 102's box, off the corner its outline cuts away
		tap(map, 310, 210);
		// assertNull(next()) shows the tap started no screen.
		assertNull(next());
		// This point lies in Room A alone, and a room with several sessions opens the Events list.
		tap(map, 250, 500);
		Intent sessions = next();
		assertEquals(Events.class.getName(), screen(sessions));
		// Rebuilds the adapter Events would use from the intent's extras and counts the children
		// across all groups.
		EventsExpandableListAdapter room = new EventsExpandableListAdapter(hall, sessions.getExtras());
		int count = 0;
		for (int g = 0; g < room.getGroupCount(); g++) {
			count += room.getChildrenCount(g);
		}
		assertEquals(2, count);
		assertEquals(Arrays.asList("1001"), logged("Clicked on booth"));
		assertEquals(Arrays.asList("1004"), logged("Clicked on Room"));

		tap(map, 700, 300);
		Intent level2 = next();
		assertEquals(TileMap.class.getName(), screen(level2));
		assertEquals(2L, level2.getLongExtra("id", 0));
		// Moving to the next map finishes the current one.
		assertTrue(hall.isFinishing());
	}

	@Test
	public void aSharedBoothAsksForItsExhibitorAOneSessionRoomOpensItAndALinkedBoothFollowsItsLink() throws Exception {
		// Adds exhibitor 3 to booth 1, so booth 101 now has two exhibitors and asks which one to
		// open.
		FMDatabase.getDatabase(app).execSQL("INSERT INTO boothExhibitors VALUES (1, 3)");
		// Leaves Room A (booth 4) with a single session, so a tap opens EventDetail directly.
		FMDatabase.getDatabase(app).execSQL("DELETE FROM boothSchedules WHERE boothId = 4 AND scheduleId = 6");
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		TileMapView map = map(hall);
		tap(map, 175, 180);
		AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Booth 101", shadowOf(which).getTitle().toString());
		assertEquals(Arrays.asList("Atlantic Dredging Co.", "Maritime Consulting Group"), items(which));
		shadowOf(which).clickOnItem(1);
		assertEquals(3L, next().getLongExtra("id", 0));
		tap(map, 250, 500);
		Intent session = next();
		assertEquals(EventDetail.class.getName(), screen(session));
		assertEquals(5L, session.getLongExtra("id", 0));
		// A booth with a link opens the link's screen, here Alerts.
		tap(map, 740, 440);
		assertEquals(Alerts.class.getName(), screen(next()));
	}

	@Test
	public void aCategoryFilterColoursTheBoothsOfItsExhibitors() throws Exception {
		Places places = (Places) StartExample.open(new Intent(app, Places.class));
		// Action bar item 0 on Places opens the filter screen.
		places.onItemPressed((ActionBar) places.findViewById(R.id.action_bar), 0);
		FilterSelection filter = (FilterSelection) StartExample.open(next());
		Spinner primary = (Spinner) filter.findViewById(R.id.spinner1), sub = (Spinner) filter.findViewById(R.id.spinner2);
		// The sub-category spinner stays hidden until a primary category is picked.
		assertEquals(View.INVISIBLE, sub.getVisibility());
		primary.setSelection(1);
		idle();
		SharedPreferences prefs = app.getSharedPreferences("FM_Filters", Context.MODE_PRIVATE);
		// The spinner position is stored under FM_Filters, and the map reads it when it next
		// opens.
		assertEquals(1, prefs.getInt("FMPrimaryCategory", 0));
		assertEquals(View.VISIBLE, sub.getVisibility());
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		Bitmap shot = draw(map(hall));
		// Equipment holds Dredgers and Cranes
		assertEquals(FILTERED, fill(shot, map(hall), 1));
		assertEquals(FILTERED, fill(shot, map(hall), 2));
		assertEquals(0xcccccc, fill(shot, map(hall), 3));

		sub.setSelection(2);
		idle();
		assertEquals(2, prefs.getInt("FMSecondaryCategory", 0));
		hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		shot = draw(map(hall));
		assertEquals(FILTERED, fill(shot, map(hall), 1));
		assertEquals(0xcccccc, fill(shot, map(hall), 2));

		// Picking position 0 clears both filters to -1.
		primary.setSelection(0);
		idle();
		assertEquals(-1, prefs.getInt("FMPrimaryCategory", 0));
		assertEquals(-1, prefs.getInt("FMSecondaryCategory", 0));
	}

	@Test
	public void longPressesSetWhereIAmThenRouteToABoothOnAnotherMap() throws Exception {
		// Keeping the controller lets the test pause and stop the activity later.
		ActivityController<TileMap> hall = Robolectric.buildActivity(TileMap.class, new Intent(app, TileMap.class).putExtra("id", 1L)).setup();
		// The first map opened shows the Map Routing dialog. After ShadowAlertDialog.reset(), the
		// second map shows none.
		assertEquals("Map Routing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TileMapView map = map(hall.get());
		longPress(map, 175, 150);
		assertEquals(HIGHLIGHTED, fill(draw(map), map, 1));
		hall.pause().stop();
		// Stopping the map saved the long-pressed booth as selectedBooth.
		assertEquals(1L, app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0));

		ShadowAlertDialog.reset();
		Activity level2 = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 2L));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		map = map(level2);
		longPress(map, 500, 175);
		AlertDialog what = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Route to Here", "Set as Current Location"), items(what));
		// Item 0 is "Route to Here"; the route starts from the booth set on the hall map.
		shadowOf(what).clickOnItem(0);
		routed(map);
		// The route passes through place 1001 before 1002.
		assertEquals(Arrays.asList("1001", "1002"), places(map));
		assertTrue(shows(draw(map), ROUTE));
	}

	@Test
	public void locateMeFindsAnExhibitorsBoothAndOpensTheMapThere() throws Exception {
		follow(dashboard(app), "asceports13://exhibitorSearch");
		ExhibitorSearchList search = (ExhibitorSearchList) StartExample.open(next());
		// Opening the search shows a hint toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To use the 'Locate Me' feature"));
		type(search, "harbor");
		assertEquals(Arrays.asList("HarborCrane Systems"), rows(search.getListView(), R.id.caption));
		click(search.getListView(), 0);
		AlertDialog booths = ShadowAlertDialog.getLatestAlertDialog();
		// HarborCrane has two booths; picking the second, 201, opens map 2.
		assertEquals(Arrays.asList("102", "201"), items(booths));
		shadowOf(booths).clickOnItem(1);
		Intent located = next();
		assertEquals(2L, located.getLongExtra("id", 0));
		assertEquals(Arrays.asList("harbor"), logged("LocateMeSearch"));
		assertEquals(Arrays.asList("1002"), logged("ExhibitorLocated"));
		Activity level2 = StartExample.open(located);
		assertEquals(HIGHLIGHTED, fill(draw(map(level2)), map(level2), 6));
	}

	@Test
	public void aRouteToAnExhibitorOnAnotherMapContinuesThroughTheExit() throws Exception {
		ExhibitorDetail exhibitor = (ExhibitorDetail) StartExample.open(new Intent(app, ExhibitorDetail.class).putExtra("id", 1L));
		assertTrue(StartExample.html(exhibitor).contains("asceports13://mapRouting"));
		follow(exhibitor, "asceports13://mapRouting");
		ExhibitorSearchList search = (ExhibitorSearchList) StartExample.open(next());
		type(search, "grand");
		click(search.getListView(), 0);
		Activity level2 = StartExample.open(next());
		TileMapView map = map(level2);
		routed(map);
		// This route runs from place 1002 on to 1001, so it must continue on the hall map.
		assertEquals(Arrays.asList("1002", "1001"), places(map));
		assertTrue(shows(draw(map), ROUTE));

		// Tapping the exit point opens map 1 with the route carried on, and the destination booth
		// is highlighted there.
		tap(map, 100, 350);
		Intent onward = next();
		assertEquals(1L, onward.getLongExtra("id", 0));
		Activity hall = StartExample.open(onward);
		map = map(hall);
		Bitmap shot = draw(map);
		assertTrue(shows(shot, ROUTE));
		assertEquals(HIGHLIGHTED, fill(shot, map, 1));
	}

	@Test
	public void backOnAContinuedRouteReopensTheEarlierMapWithTheRoute() throws Exception {
		follow((ExhibitorDetail) StartExample.open(new Intent(app, ExhibitorDetail.class).putExtra("id", 1L)), "asceports13://mapRouting");
		ExhibitorSearchList search = (ExhibitorSearchList) StartExample.open(next());
		type(search, "201");
		click(search.getListView(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityController<TileMap> level2 = Robolectric.buildActivity(TileMap.class, next()).setup();
		TileMapView map = map(level2.get());
		routed(map);
		tap(map, 100, 350);
		Intent onward = next();
		// Level 2 is stopped before the onward map opens, as when the user leaves it. Pressing
		// back there then starts the earlier map again.
		level2.pause().stop();
		StartExample.open(onward).onBackPressed();
		Activity again = StartExample.open(next());
		assertEquals("Conference Level 2", title(again));
		map = map(again);
		routed(map);
		assertTrue(shows(draw(map), ROUTE));
	}

	@Test
	public void wifiScansPlaceMeOnTheMapOrNameTheHallIAmIn() throws Exception {
		showIsOn();
		ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		// A single access point is heard, and it puts the phone in another hall, so the indicator
		// names that hall instead of drawing a dot.
		wifi.setScanResults(Arrays.asList(scan("02:00:00:00:00:03", -55)));
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		TextView where = (TextView) hall.findViewById(R.id.place_indicator);
		assertEquals(View.VISIBLE, where.getVisibility());
		assertEquals("You are currently in Conference Level 2", where.getText().toString());
		TileMapView map = map(hall);
		// The floor colour where the dot will later be drawn, used as the baseline for comparison.
		int floor = colour(draw(map), map, 175, 300);

		// two seconds on, the next scan hears this hall's access point: a blue dot where it was heard
		wifi.setScanResults(Arrays.asList(scan("02:00:00:00:00:01", -50), scan("02:00:00:00:00:09", -70)));
		// A real wait of 2.2 s, longer than the two-second scan period mentioned above, followed
		// by an idle so the next scan result is applied.
		Thread.sleep(2200);
		idle();
		assertEquals(View.GONE, where.getVisibility());
		int dot = colour(draw(map), map, 175, 300);
		// The low byte is blue and the value shifted right by 16 is red, since alpha is already
		// masked off. A bluer, less red pixel than the floor is the dot.
		assertTrue((dot & 0xff) > (floor & 0xff) && (dot >> 16) < (floor >> 16));
	}

	@Test
	public void noScanOutsideTheShowDaysAndAWeakFixNamesNoHall() throws Exception {
		ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		wifi.setScanResults(Arrays.asList(scan("02:00:00:00:00:03", -55)));
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		// No session falls on today before showIsOn runs, so no scan result is used and the
		// indicator stays hidden.
		assertEquals(View.GONE, hall.findViewById(R.id.place_indicator).getVisibility());

		// 9 points over three networks heard is a certainty of 30, not above minLocationCertainty
		showIsOn();
		wifi.setScanResults(Arrays.asList(scan("02:00:00:00:00:03", -55), scan("02:00:00:00:00:08", -60), scan("02:00:00:00:00:09", -70)));
		hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		assertEquals(View.GONE, hall.findViewById(R.id.place_indicator).getVisibility());
		// A weak fix leaves the certainty at zero and names no hall.
		assertEquals(0f, map(hall).currentLocationCertainty, 0);
	}

	/** A session an hour ago: the show is on today. */
	private void showIsOn() {
		// Dates are stored in seconds since the epoch; subtracting 3600 gives one hour ago.
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE rowid = 1", new Object[] {System.currentTimeMillis() / 1000 - 3600});
	}

	private static ScanResult scan(String bssid, int level) {
		// The fields are public, so a bare ScanResult is filled in directly.
		ScanResult result = new ScanResult();
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	@Test
	public void theHitListWalksMyBookmarkedBoothsNearestFirst() throws Exception {
		for (String exhibitor : new String[] {"1001", "1002", "1003"}) {
			UserDatabase.toggleExhibitorBookmark(app, exhibitor);
		}
		follow(dashboard(app), "asceports13://hitList");
		HitListPlaces places = (HitListPlaces) StartExample.open(next());
		// The third row, the hall, counts three bookmarked booths.
		assertEquals("3 Out Of 3 Booths To Visit", rows(places.getListView(), android.R.id.text2).get(2));
		click(places.getListView(), 2);
		HitListToVisit toVisit = (HitListToVisit) StartExample.open(next());
		// Opening the list also starts an HTMLView tip sheet, which is consumed here.
		assertEquals(HTMLView.class.getName(), screen(next()));
		ListView list = toVisit.getListView();
		// Bookmarked booths are numbered after the start row, nearest first.
		assertEquals(Arrays.asList("Default Entrance", "1. Maritime Consulting Group", "2. HarborCrane Systems", "3. Atlantic Dredging Co."), rows(list, R.id.caption));

		// The bookmark button on row 1 marks Maritime (1003) as visited: 1 of 3 is 33%.
		list.getAdapter().getView(1, null, list).findViewById(R.id.bookmark).performClick();
		assertTrue(UserDatabase.isExhibitorVisited(app, "1003"));
		assertEquals("33% Visited", ((TextView) toVisit.findViewById(R.id.visitedTv)).getText().toString());
		// Button 1 reorders the list. The visited booth drops to the end without a number, and the
		// start row reads "Start Point Selected".
		press(toVisit, 1);
		list = toVisit.getListView();
		assertEquals(Arrays.asList("Start Point Selected", "1. HarborCrane Systems", "2. Atlantic Dredging Co.", "Maritime Consulting Group"), rows(list, R.id.caption));

		// The route button on a row opens a map with the route to that booth.
		list.getAdapter().getView(1, null, list).findViewById(R.id.route).performClick();
		Activity route = StartExample.open(next());
		TileMapView map = map(route);
		routed(map);
		assertTrue(shows(draw(map), ROUTE));
	}

	@Test
	public void aHitListRouteMarksItsStartAndEndBooths() throws Exception {
		UserDatabase.toggleExhibitorBookmark(app, "1001");
		UserDatabase.toggleExhibitorBookmark(app, "1002");
		follow(dashboard(app), "asceports13://hitList");
		click(((HitListPlaces) StartExample.open(next())).getListView(), 2);
		HitListToVisit toVisit = (HitListToVisit) StartExample.open(next());
		next(); // the tip sheet, shown the first time
		ListView list = toVisit.getListView();
		// the second row: from HarborCrane's booth 102 to Atlantic Dredging's 101
		list.getAdapter().getView(2, null, list).findViewById(R.id.route).performClick();
		TileMapView map = map(StartExample.open(next()));
		routed(map);
		Bitmap shot = draw(map);
		// The bottom centres of booths 102 and 101 must each carry a Start or End sign.
		assertTrue(marked(shot, map, 375, 220));
		assertTrue(marked(shot, map, 175, 200));
	}

	/** Whether a Start or End sign hangs below this point of the floor plan (a booth's bottom centre). */
	private static boolean marked(Bitmap shot, TileMapView map, float x, float y) {
		// Checks 8 pixels, 2 to 9 below the point. A pixel with red and green both under 0x60 (96)
		// counts as the sign's dark ink.
		for (int dy = 2; dy < 10; dy++) {
			int c = shot.getPixel((int) sx(map, x), (int) sy(map, y) + dy);
			if ((c >> 16 & 0xff) < 0x60 && (c >> 8 & 0xff) < 0x60) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aShowWithOneMapOpensItAtOnceWithItsFilterButton() throws Exception {
		// With only place 1 left, the places link skips the list and opens that map directly.
		FMDatabase.getDatabase(app).execSQL("DELETE FROM places WHERE rowid <> 1");
		ScreenRenderer dashboard = dashboard(app);
		follow(dashboard, "asceports13://places");
		Activity hall = StartExample.open(next());
		assertEquals("Exhibit Hall A", title(hall));
		// The visit is logged under "Places" with no server id.
		assertEquals(Arrays.asList((String) null), logged("Places"));
		((TileMap) hall).onItemPressed((ActionBar) hall.findViewById(R.id.action_bar), 0);
		assertEquals(FilterSelection.class.getName(), screen(next()));

		// A static place opens in GraphicMap instead of the tiled map.
		FMDatabase.getDatabase(app).execSQL("UPDATE places SET type = 'static'");
		follow(dashboard, "asceports13://places");
		assertEquals(GraphicMap.class.getName(), screen(next()));
	}

	@Test
	public void locateMeRanksNamesBoothNumbersAndRoomsAndListsNothingForNoText() throws Exception {
		ExhibitorSearchList search = (ExhibitorSearchList) StartExample.open(new Intent(app, ExhibitorSearchList.class));
		// score 5 x name start; rooms 1 each (ties by number); 3 x 0.3 inside a name; 0 x name start
		type(search, "a");
		assertEquals(Arrays.asList("Atlantic Dredging Co.", "Grand Ballroom", "Room A", "HarborCrane Systems", "Maritime Consulting Group"), rows(search.getListView(), R.id.caption));
		type(search, "20");
		// Only booth 201's number starts with "20", so only HarborCrane matches.
		assertEquals(Arrays.asList("HarborCrane Systems"), rows(search.getListView(), R.id.caption));
		// a room number starting with the text scores 10, one holding it 1
		type(search, "room");
		assertEquals(Arrays.asList("Room A", "Grand Ballroom"), rows(search.getListView(), R.id.caption));
		// Empty text lists nothing at all instead of every exhibitor.
		type(search, "");
		assertEquals(0, search.getListView().getAdapter().getCount());
	}

	@Test
	public void theMapsSearchButtonRoutesFromWhereIAmToTheBoothFound() throws Exception {
		Activity hall = StartExample.open(new Intent(app, TileMap.class).putExtra("id", 1L));
		// The long press sets booth 1 as the current location, which the route later starts from.
		longPress(map(hall), 175, 150);
		((TileMap) hall).onItemPressed((ActionBar) hall.findViewById(R.id.action_bar), 0);
		// Opening search from the map finishes the map.
		assertTrue(hall.isFinishing());
		ExhibitorSearchList search = (ExhibitorSearchList) StartExample.open(next());
		type(search, "grand");
		click(search.getListView(), 0);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Found Booth", shadowOf(found).getTitle().toString());
		shadowOf(found).clickOnItem(0);
		Intent route = next();
		// The route intent starts at booth 1 and ends at the booth with server id 1005.
		assertEquals(1L, route.getLongExtra("initialBoothId", 0));
		assertEquals("1005", route.getStringExtra("destinationBoothServerId"));
		TileMapView map = map(StartExample.open(route));
		routed(map);
		assertEquals(Arrays.asList("1001", "1002"), places(map));
		assertTrue(shows(draw(map), ROUTE));
	}

	@Test
	public void theHitListNeedsBookmarksAndStartsWhereIPickOnTheMap() throws Exception {
		ScreenRenderer dashboard = dashboard(app);
		follow(dashboard, "asceports13://hitList");
		// With no bookmarks, a Hit List dialog appears and no screen opens.
		assertEquals("Hit List", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(next());

		UserDatabase.toggleExhibitorBookmark(app, "1001");
		UserDatabase.toggleExhibitorBookmark(app, "1003");
		follow(dashboard, "asceports13://hitList");
		HitListPlaces places = (HitListPlaces) StartExample.open(next());
		click(places.getListView(), 1);
		HitListToVisit toVisit = (HitListToVisit) StartExample.open(next());
		next(); // the tip sheet, shown the first time
		// Row 0 opens a map for result, so the start point can be picked.
		click(toVisit.getListView(), 0);
		Intent pick = next();
		TileMap picker = (TileMap) StartExample.open(pick);
		assertEquals("Select Start", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap(map(picker), 175, 180);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not pass results between activities, so the picker's result is
		// delivered to the list by hand.
		shadowOf(toVisit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The picked point is saved under a key ending in the server id 1001.
		assertEquals(100f, app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getFloat("startRoutePointX1001", 0), 0);
		assertEquals(Arrays.asList("Start Point Selected", "1. Atlantic Dredging Co.", "2. Maritime Consulting Group"), rows(toVisit.getListView(), R.id.caption));
	}
	@Test
	public void theHallsCompassTurnsWithThePhone() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without an orientation sensor registered, the map would have nothing to listen to.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		FMDatabase.getDatabase(app).execSQL("UPDATE places SET equatorialCorrection = 12.5 WHERE name = ?", new Object[] {"Harbour Site Plan"});
		Places places = (Places) StartExample.open(new Intent(app, Places.class));
		click(places.getListView(), 0);
		Intent hall = next();
		// The site plan's intent is taken by next() when the loop starts, after the hall's.
		click(places.getListView(), 2);
		// each map left for a moment (the screen locked) and back
		for (Intent plan : new Intent[] {hall, next()}) {
			// setup, then pause and resume, leaves the map and comes back, so the compass must
			// register its listener again.
			Activity map = Robolectric.buildActivity(Class.forName(screen(plan)).asSubclass(Activity.class), plan).setup().pause().resume().get();
			// the phone 200 degrees round, plus the plan's 12.5: 212.5, that is -147.5
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {200, 0, 0}).build());
			View compass = map.findViewById(R.id.compass_indicator);
			Transformation turned = new Transformation();
			// The animation must be initialised with the compass size before getTransformation
			// gives a matrix.
			compass.getAnimation().initialize(compass.getWidth(), compass.getHeight(), 0, 0);
			compass.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), turned);
			float[] m = new float[9];
			turned.getMatrix().getValues(m);
			// atan2 of skew-y over scale-x gives the rotation angle in degrees. atan2 returns
			// values in (-180, 180], so 212.5 comes out as -147.5.
			assertEquals(-147.5, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
		}
	}
}
