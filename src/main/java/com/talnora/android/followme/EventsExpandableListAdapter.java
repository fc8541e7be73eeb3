/*
 * Builds an expandable list of schedule entries grouped by day, loading everything once in the
 * constructor. The extras become one SQL query that joins schedules to sessions, optionally to a
 * booth, and filters by session type; selected tracks are applied afterwards by skipping rows
 * missing from a set of matching schedule ids. Rows arrive sorted by start time, so a new day
 * group opens whenever the formatted day changes. Headings and times use the show's time zone.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * The events list: one group per show day holding that day's sessions in time order, narrowed by
 * the screen's extras (session type, selected tracks, booth). It reads everything in the
 * constructor, which runs off the UI thread; a row opens its event, its star bookmarks it.
 */
public class EventsExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Equal to the group count once the constructor ends; days with no matching events are not
	 * counted.
	 */
	public int numberOfDaysWithEvents;

	private static class Event {
		long rowid;
		String title, location;
		/**
		 * Epoch milliseconds; end is start plus the schedule's duration.
		 */
		long start, end;
	}

	private final Context ctx;
	private final SimpleDateFormat timeFormat;
	/**
	 * Parallel lists: events.get(i) holds the rows under heading days.get(i).
	 */
	private final ArrayList<String> days = new ArrayList<String>();
	private final ArrayList<ArrayList<Event>> events = new ArrayList<ArrayList<Event>>();

	@SuppressWarnings("unchecked")
	public EventsExpandableListAdapter(Context ctx, Bundle extras) {
		this.ctx = ctx;
		TimeZone tz = FMDatabase.getTimeZone(ctx);
		SimpleDateFormat dayFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		dayFormat.setTimeZone(tz);
		// Follows the device's 12- or 24-hour setting; localized strings can override either
		// pattern.
		if (DateFormat.is24HourFormat(ctx)) {
			timeFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidTimeFormatString24", "HH:mm"));
		} else {
			timeFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidTimeFormatString", "h:mm a"));
		}
		timeFormat.setTimeZone(tz);

		String type = null;
		HashMap<String, String> selectedTracks = null;
		// 0 means no booth filter; getLong also returns 0 when the extra is absent.
		long boothId = 0;
		if (extras != null) {
			type = extras.getString("type");
			selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
			boothId = extras.getLong("boothId");
		}
		// The schedule's own location is used unless it is null or empty, in which case the
		// session's location is used.
		StringBuilder sql = new StringBuilder("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, coalesce(nullif(schedules.locationDescription, ''), sessions.locationDescription) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
		ArrayList<String> args = new ArrayList<String>();
		if (boothId != 0) {
			sql.append(" INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid AND boothSchedules.boothId = ?");
			args.add(Long.toString(boothId));
		}
		if ("0".equals(type)) {
			// Type "0" is every event: type 0, untyped and negative type ids.
			sql.append(" WHERE sessions.typeId IS NULL OR sessions.typeId <= 0");
		} else if (type != null && type.matches("-?\\d+")) {
			sql.append(" WHERE sessions.typeId = ?");
			args.add(type);
		} else if (type != null) {
			// A type name, such as Main's "Entertainment".
			sql.append(" WHERE sessions.type = ?");
			args.add(type);
		} else if (boothId == 0 && SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
			sql.append(" WHERE sessions.type IS NULL");
		}
		// Ordering by start time is what lets the loop below group days by comparing with the last
		// heading only.
		sql.append(" ORDER BY schedules.date, upper(sessions.title)");
		Set<String> matching = null;
		if (selectedTracks != null && !selectedTracks.isEmpty()) {
			// The set holds schedule rowids as strings, matched against column 0 of each row.
			matching = FMDatabaseConveniences.schedulesMatchingTracks(ctx, new ArrayList<String>(selectedTracks.values()), type);
		}

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			if (matching != null && !matching.contains(c.getString(0))) {
				continue;
			}
			Event e = new Event();
			e.rowid = c.getLong(0);
			e.title = c.getString(1);
			// date is in seconds and duration in minutes: a date of 3600.5 and duration 45 give
			// start 3600500 and end 6300500.
			e.start = (long) (c.getDouble(2) * 1000);
			e.end = e.start + (long) (c.getDouble(3) * 60000);
			e.location = c.getString(4);
			String day = dayFormat.format(new Date(e.start));
			// Only the last heading is compared, which relies on the time ordering.
			if (days.isEmpty() || !days.get(days.size() - 1).equals(day)) {
				days.add(day);
				events.add(new ArrayList<Event>());
			}
			events.get(events.size() - 1).add(e);
		}
		c.close();
		numberOfDaysWithEvents = days.size();
	}

	public int getGroupCount() {
		return days.size();
	}

	public int getChildrenCount(int groupPosition) {
		return events.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return days.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return events.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are schedule rowids; group ids are positions, which do not change because the
		// lists are filled only in the constructor.
		return events.get(groupPosition).get(childPosition).rowid;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(R.layout.events_list_date, parent, false);
		((TextView) v.findViewById(R.id.caption)).setText(days.get(groupPosition));
		return v;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(R.layout.events_list_event, parent, false);
		final Event e = events.get(groupPosition).get(childPosition);
		((TextView) v.findViewById(R.id.title)).setText(e.title);
		((TextView) v.findViewById(R.id.date)).setText(timeFormat.format(new Date(e.start)) + " - " + timeFormat.format(new Date(e.end)));
		TextView location = (TextView) v.findViewById(R.id.location);
		location.setText(e.location);
		// Set both ways, because a recycled view keeps the visibility left by its previous event.
		location.setVisibility(e.location == null || e.location.length() == 0 ? View.GONE : View.VISIBLE);
		final ImageView bookmark = (ImageView) v.findViewById(R.id.bookmark);
		showBookmark(bookmark, e.rowid);
		// A new listener is set on each bind, replacing the one a recycled view kept from its
		// previous event.
		bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserDatabase.toggleScheduleBookmark(ctx, e.rowid);
				// Re-reads the stored state after the toggle instead of assuming it flipped.
				showBookmark(bookmark, e.rowid);
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ctx, EventDetail.class);
				i.putExtra("id", e.rowid);
				ctx.startActivity(i);
			}
		});
		return v;
	}

	private void showBookmark(ImageView bookmark, long rowid) {
		// Queried on every bind; the adapter caches no bookmark state.
		Drawable d = ctx.getResources().getDrawable(UserDatabase.isScheduleBookmarked(ctx, rowid) ? R.drawable.favorite_selected : R.drawable.favorite);
		bookmark.setImageDrawable(d);
	}
}
