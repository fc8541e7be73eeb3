/*
 * Draws a 24-hour grid for one show-local day and lays that day's items over it as colored boxes.
 * items() builds and caches the items. When setMeetingSlots gave a list, these are free meeting
 * blocks clipped to the day; otherwise they are the user's non-deleted schedule items that start
 * within the day. They are sorted by start, and overlapping items get side-by-side columns.
 * setCurrentDate, setMeetingSlots and removeEventWithRowid drop the cache so the next draw or tap
 * reloads it. The down-touch position feeds performClick, performLongClick and getContextMenuInfo,
 * which find the item under it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.Utils.MeetingBlock;
import com.talnora.android.followme.Utils.ScheduleListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * One day on an hour grid. It shows the user's schedule items of that day (a tap opens one, a
 * long press opens the context menu), or, once meeting slots are set, the free meeting blocks of
 * that day, where a tap hands the block to the listener.
 */
public class ScheduleView extends View {

	/** The schedule item (userScheduleItems.rowid) a context menu was opened on. */
	public static class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public long rowid;

		public ContextMenuInfo(long rowid) {
			this.rowid = rowid;
		}
	}

	/**
	 * One box on the grid. rowid is set for schedule items and block for meeting slots. start and
	 * end are epoch milliseconds, and column comes from the overlap layout.
	 */
	private static class Item {
		long rowid;
		MeetingBlock block;
		String name, location;
		int color, column;
		long start, end;
	}

	/** Only the latest screen is told; it is held weakly, as screens never remove themselves. */
	private static WeakReference<ScheduleListener> listener;

	/** Height of an hour in dp. */
	public int hourHeight = 60;
	public ArrayList<Date> dates;
	/**
	 * Shown day in epoch ms, from show-local midnight to the next midnight. items() filters by
	 * these bounds, and y() measures from dayStart.
	 */
	private long dayStart, dayEnd;
	/**
	 * When non-null, the view shows these blocks instead of schedule items.
	 */
	private ArrayList<MeetingBlock> meetingSlots;
	/**
	 * Handed back unchanged to the listener with a tapped block.
	 */
	private String exhibitorServerId, attendeeId;
	/**
	 * Cache built by items(); null means the next use reloads it.
	 */
	private ArrayList<Item> items;
	/**
	 * Overlap columns of the loaded day, at least 1; set by items().
	 */
	private int columns;
	private float touchX, touchY;
	private final float scale;
	private final Paint linePaint = new Paint(), fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pixels per dp: a 320 dpi screen gives 2.
		scale = getResources().getDisplayMetrics().densityDpi / 160f;
		linePaint.setColor(Color.LTGRAY);
		labelPaint.setColor(Color.DKGRAY);
		labelPaint.setTextSize(12 * scale);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(13 * scale);
		setClickable(true);
		setLongClickable(true);
	}

	public static void addListener(ScheduleListener l) {
		listener = new WeakReference<ScheduleListener>(l);
	}

	public Date getCurrentDate() {
		return new Date(dayStart);
	}

	/** Shows the day of date: the show-time midnight nearest to it. */
	public void setCurrentDate(Date date) {
		Calendar cal = Calendar.getInstance(FMDatabase.getTimeZone(getContext()));
		// Adding 12 hours before truncating gives the nearest midnight. 23:00 on the 4th becomes
		// 11:00 on the 5th, so the 5th is shown, while 10:00 on the 4th stays on the 4th.
		cal.setTimeInMillis(date.getTime() + 12 * 3600000L);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		dayStart = cal.getTimeInMillis();
		// Adding a calendar day instead of 24 hours keeps dayEnd at midnight on 23- or 25-hour
		// daylight-saving days.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		dayEnd = cal.getTimeInMillis();
		resetCache();
		invalidate();
	}

	public void setMeetingSlots(ArrayList<MeetingBlock> slots) {
		meetingSlots = slots;
		resetCache();
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
	}

	/** Drops the loaded day so the next draw reads it again. */
	public void resetCache() {
		items = null;
	}

	/**
	 * Rows bookmarked from the show schedule (non-empty scheduleServerId) go through
	 * removeScheduleBookmark. Other rows are flagged isDeleted with synced 0, which items() then
	 * skips.
	 */
	public void removeEventWithRowid(long rowid) {
		SQLiteDatabase db = UserDatabase.getDatabase(getContext());
		Cursor c = db.rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
		String scheduleServerId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (scheduleServerId != null && scheduleServerId.length() > 0) {
			UserDatabase.removeScheduleBookmark(getContext(), scheduleServerId);
		} else {
			db.execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] {Long.toString(rowid)});
		}
		resetCache();
		invalidate();
	}

	/** Opens a bookmark's event, a meeting's detail, or the user's own item in EditEvent. */
	public void openEventWithRowid(long rowid) {
		Context ctx = getContext();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId, serverId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String scheduleServerId = c.getString(0);
		String serverId = c.getString(1);
		c.close();
		// EditEvent is the fallback: it is used when a bookmark's schedule row is gone, or when a
		// row is neither a bookmark nor a known meeting.
		Intent i = new Intent(ctx, EditEvent.class);
		i.putExtra("id", rowid);
		if (scheduleServerId != null && scheduleServerId.length() > 0) {
			Cursor s = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {scheduleServerId});
			if (s.moveToFirst()) {
				i = new Intent(ctx, EventDetail.class);
				i.putExtra("id", s.getLong(0));
			}
			s.close();
		} else if (serverId != null && UserDatabase.queryHasResults(ctx, "SELECT rowid FROM meetings WHERE serverId = ?", new String[] {serverId})) {
			i = new Intent(ctx, MeetingResponseDetail.class);
			i.putExtra("meetingid", serverId);
		}
		((Activity) ctx).startActivityForResult(i, 0);
	}

	private ArrayList<Item> items() {
		if (items != null) {
			return items;
		}
		items = new ArrayList<Item>();
		if (meetingSlots != null) {
			for (MeetingBlock b : meetingSlots) {
				// Blocks without both ends, or not overlapping the day, are skipped. The rest are
				// clipped, so a 23:00 to 01:00 block shows as 23:00 to midnight.
				if (b.start == null || b.end == null || b.end.getTime() <= dayStart || b.start.getTime() >= dayEnd) {
					continue;
				}
				Item it = new Item();
				it.block = b;
				it.start = Math.max(b.start.getTime(), dayStart);
				it.end = Math.min(b.end.getTime(), dayEnd);
				it.name = SyncEngine.localizeString(getContext(), "Available");
				it.color = 0xFF2E8B57;
				items.add(it);
			}
		} else {
			// date holds epoch seconds, so the ms bounds are divided by 1000. Only the start is
			// tested, so an item that began the day before is not shown.
			Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT rowid, name, location, color, date, duration FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >= ? AND date < ?",
					new String[] {Long.toString(dayStart / 1000), Long.toString(dayEnd / 1000)});
			while (c.moveToNext()) {
				Item it = new Item();
				it.rowid = c.getLong(0);
				it.name = c.getString(1);
				it.location = c.getString(2);
				// A null color becomes 0x20C1. OR-ing 0xFF000000 forces full alpha on whatever RGB
				// is stored.
				it.color = (c.isNull(3) ? 0x20C1 : c.getInt(3)) | 0xFF000000;
				it.start = (long) (c.getDouble(4) * 1000);
				// duration is stored in minutes.
				it.end = it.start + (long) (c.getDouble(5) * 60000);
				items.add(it);
			}
			c.close();
		}
		Collections.sort(items, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
			}
		});
		// Overlapping items share the width: each takes the first column free at its start.
		ArrayList<Long> columnEnds = new ArrayList<Long>();
		for (Item it : items) {
			int col = 0;
			while (col < columnEnds.size() && columnEnds.get(col) > it.start) {
				col++;
			}
			if (col == columnEnds.size()) {
				columnEnds.add(it.end);
			} else {
				columnEnds.set(col, it.end);
			}
			it.column = col;
		}
		// All items of the day are drawn at width divided by the largest column count; the minimum
		// of 1 keeps the division in rect() valid on an empty day.
		columns = Math.max(1, columnEnds.size());
		return items;
	}

	private float y(long time) {
		// With hourHeight 60 and scale 2, 13:30 lies 13.5 × 60 × 2 = 1620 pixels down.
		return (time - dayStart) / 3600000f * hourHeight * scale;
	}

	private RectF rect(Item it) {
		// The left 48 dp hold the hour labels. Boxes are at least a quarter hour tall, so short
		// items stay tappable. The 1-pixel insets separate neighbours.
		float gutter = 48 * scale;
		float w = (getWidth() - gutter) / columns;
		float bottom = Math.max(y(it.end), y(it.start) + hourHeight * scale / 4);
		return new RectF(gutter + it.column * w + 1, y(it.start) + 1, gutter + (it.column + 1) * w - 1, bottom - 1);
	}

	/**
	 * Returns the earliest-starting item whose box holds the point, or null.
	 */
	private Item itemAt(float x, float y) {
		for (Item it : items()) {
			if (rect(it).contains(x, y)) {
				return it;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the full 24 hours of height; resolveSize lets the parent's spec fix or cap it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (24 * hourHeight * scale), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		boolean is24 = DateFormat.is24HourFormat(getContext());
		for (int h = 0; h < 24; h++) {
			float top = h * hourHeight * scale;
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			// In 12-hour form, hour 0 reads 12 AM and hour 12 reads 12 PM.
			String label = is24 ? h + ":00" : (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM");
			canvas.drawText(label, 4 * scale, top + labelPaint.getTextSize() + 2 * scale, labelPaint);
		}
		for (Item it : items()) {
			RectF r = rect(it);
			fillPaint.setColor(it.color);
			canvas.drawRoundRect(r, 4 * scale, 4 * scale, fillPaint);
			// The clip keeps long text inside its box; restore drops it before the next item.
			canvas.save();
			canvas.clipRect(r);
			float line = textPaint.getTextSize() + 2 * scale;
			if (it.name != null) {
				canvas.drawText(it.name, r.left + 4 * scale, r.top + line, textPaint);
			}
			if (it.location != null) {
				canvas.drawText(it.location, r.left + 4 * scale, r.top + 2 * line, textPaint);
			}
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down position is kept, so clicks and long presses are matched to where the
		// finger landed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		Item it = itemAt(touchX, touchY);
		// A schedule item opens. A meeting block goes to the listener only while the listening
		// screen is still alive.
		if (it != null && it.block == null) {
			openEventWithRowid(it.rowid);
		} else if (it != null && listener != null && listener.get() != null) {
			listener.get().eventScheduled(it.block, exhibitorServerId, attendeeId);
		}
		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		Item it = itemAt(touchX, touchY);
		// Long press counts only on schedule items; elsewhere super is never called, so no context
		// menu opens.
		return it != null && it.block == null && super.performLongClick();
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		Item it = itemAt(touchX, touchY);
		// Carries the rowid for the menu handler; null for empty space and meeting blocks.
		return it == null || it.block != null ? null : new ContextMenuInfo(it.rowid);
	}
}
