/*
 * Robolectric tests for the app's views, each building its own context or activity.
 * SeparatedListAdapter is checked for positions, enabled state and header views. ScheduleView is
 * fed rows inserted straight into UserDatabase, then probed with simulated presses. ActionBar and
 * HTMLView are driven by clicking every view that has a click listener. TimedActivity is checked
 * by reading back the userStatistics row it writes once the screen stops.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sectioned list positions, a day of the schedule, action bar presses and timed visits. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/** A screen that times its visits, as most screens do. */
	public static class Visited extends TimedActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The action and id set here must match what aVisitToAScreenIsTimed queries for
			// ("Visited") and expects back ("42").
			setTimedAction("Visited");
			setTimedId("42");
		}
	}

	/**
	 * Each row is a singleton map under "t", so getItem on an item position returns that map and
	 * the tests read the title with get("t").
	 */
	private static SimpleAdapter section(Context ctx, String... titles) {
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		for (String t : titles) {
			rows.add(Collections.singletonMap("t", t));
		}
		return new SimpleAdapter(ctx, rows, android.R.layout.simple_list_item_1, new String[] {"t"}, new int[] {android.R.id.text1});
	}

	/** The bar's buttons, left to right. */
	private static List<View> buttons(View v) {
		// A depth-first, pre-order walk: a clickable parent comes before its children, and
		// children are visited in child order, which gives the left-to-right order the tests rely
		// on.
		List<View> found = new ArrayList<View>();
		if (v.hasOnClickListeners()) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(buttons(((ViewGroup) v).getChildAt(i)));
			}
		}
		return found;
	}

	/**
	 * The date is in seconds since the epoch, as the schedule test computes it. The returned row
	 * id is what the tests compare with ContextMenuInfo.rowid.
	 */
	private static long item(Context ctx, String name, long date, int deleted) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("date", date);
		cv.put("duration", 60);
		cv.put("isDeleted", deleted);
		return UserDatabase.getDatabase(ctx).insert("userScheduleItems", null, cv);
	}

	/** What a long press at that hour of the day would open a context menu on. */
	private static ScheduleView.ContextMenuInfo pressAt(ScheduleView sv, float hour) {
		// Converts hours to pixels: hourHeight is scaled by densityDpi / 160, the dp-to-px ratio.
		// For example, with hourHeight 60 at 240 dpi, 10.5 hours gives 10.5 × 60 × 1.5 = 945 px.
		float y = hour * sv.hourHeight * sv.getResources().getDisplayMetrics().densityDpi / 160f;
		// Only a down event is sent, at x 300, inside the 480 px width. The test therefore relies
		// on the view setting its context menu info from the press position alone.
		sv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		return (ScheduleView.ContextMenuInfo) sv.getContextMenuInfo();
	}

	@Test
	public void eachSectionIsAHeaderThenItsItems() {
		Context ctx = RuntimeEnvironment.getApplication();
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx);
		adapter.addSection("  A", section(ctx, "a1", "a2"));
		adapter.addSection("  B", section(ctx, "b1"));
		// Two headers plus three items: 0 is "  A", 1 is a1, 2 is a2, 3 is "  B" and 4 is b1.
		assertEquals(5, adapter.getCount());
		assertEquals("  A", adapter.getItem(0));
		assertEquals("a2", ((Map<?, ?>) adapter.getItem(2)).get("t"));
		assertEquals("b1", ((Map<?, ?>) adapter.getItem(4)).get("t"));
		// Header positions report as disabled, so they can't be selected; item positions report as
		// enabled.
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		View header = adapter.getView(3, null, new ListView(ctx));
		assertEquals("  B", ((TextView) header.findViewById(R.id.list_header_title)).getText().toString());
	}

	@Test
	public void theScheduleShowsTheLiveItemsOfItsDay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// clear() zeroes every time field, so midnight is the start of 4 March 2031 in the app's
		// own time zone.
		Calendar day = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		day.clear();
		day.set(2031, Calendar.MARCH, 4);
		long midnight = day.getTimeInMillis() / 1000;
		long mine = item(activity, "Mine", midnight + 10 * 3600, 0);
		// This row falls at 14:00 but has isDeleted set to 1, so the press at 14.5 must find
		// nothing.
		item(activity, "Removed", midnight + 14 * 3600, 1);
		long next = item(activity, "Next day", midnight + 86400 + 10 * 3600, 0);

		ScheduleView sv = new ScheduleView(activity, null);
		sv.setCurrentDate(day.getTime());
		// The width is fixed at 480 and the height is left unspecified, so the view picks its own
		// height, which layout then uses.
		sv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		sv.layout(0, 0, 480, sv.getMeasuredHeight());
		assertEquals(mine, pressAt(sv, 10.5f).rowid);
		assertNull(pressAt(sv, 14.5f));
		assertNull(pressAt(sv, 12f));

		// Moving the date forward 86400000 ms, one day, must show only the next day's row at
		// 10:00.
		sv.setCurrentDate(new Date(day.getTimeInMillis() + 86400000L));
		assertEquals(next, pressAt(sv, 10.5f).rowid);
		sv.removeEventWithRowid(next);
		assertNull(pressAt(sv, 10.5f));
	}

	@Test
	public void pressingABarButtonReachesItsScreen() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HTMLView.class).putExtra("html", "<p>Hi</p>").putExtra("title", "Notice");
		HTMLView screen = Robolectric.buildActivity(HTMLView.class, i).setup().get();
		List<View> close = buttons(screen.findViewById(R.id.action_bar));
		// The notice screen's bar must hold exactly one clickable view, the one that finishes the
		// screen.
		assertEquals(1, close.size());
		close.get(0).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void layoutButtonsComeFirstAndIndexZeroIsRightmost() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View layout = LayoutInflater.from(activity).inflate(R.layout.exhibitors_list, null);
		ActionBar bar = (ActionBar) layout.findViewById(R.id.action_bar);
		bar.addRightButton("Save");
		bar.setRightButton(new ColorDrawable(Color.RED), 2);
		final List<Integer> pressed = new ArrayList<Integer>();
		bar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
			@Override
			public void onItemPressed(ActionBar actionBar, int index) {
				pressed.add(index);
			}
		});
		for (View b : buttons(bar)) {
			b.performClick();
		}
		// Clicking left to right yields the indexes 2, 1, 0, so the rightmost button reports index
		// 0.
		assertEquals(Arrays.asList(2, 1, 0), pressed);
		bar.clearButtons();
		assertTrue(buttons(bar).isEmpty());
	}

	@Test
	public void aVisitToAScreenIsTimed() {
		// The visit is only recorded once the activity stops, so stop() must come before the
		// query.
		Robolectric.buildActivity(Visited.class).setup().stop();
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery("SELECT serverId, duration FROM userStatistics WHERE action = ?", new String[] {"Visited"});
		assertTrue(c.moveToFirst());
		assertEquals("42", c.getString(0));
		assertTrue(c.getDouble(1) >= 0);
		c.close();
	}
}
