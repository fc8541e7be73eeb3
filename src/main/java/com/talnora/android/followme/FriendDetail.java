/*
 * Shows one friend, picked by the friends rowid passed as "id", as an HTML page filled from a
 * template. onCreate turns that rowid into the friend's serverId, which every later query, the
 * message button and the schedule links key on. showFriend rebuilds the whole page from the
 * database each time it is called, so toggling schedule sharing just updates the row and calls it
 * again, once at once and once more after the friends sync. Page links are caught in
 * shouldOverrideUrlLoading, and the message screen's result comes back as a toast.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jtpl.Template;

/**
 * Shows one friend as an HTML page: profile, the schedule the friend shares, and links to add the
 * friend to the contacts and to share the user's schedule with the friend. The action bar button
 * writes the friend a message.
 */
public class FriendDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	private String serverId;
	/**
	 * Filled by showFriend and read by the add-to-contacts link, so that link saves the data of
	 * the page last shown.
	 */
	private final ContactInfo contact = new ContactInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM friends WHERE rowid = ?", new String[] { Long.toString(getIntent().getExtras().getLong("id")) });
		// Falls back to an empty serverId when the rowid matches no friend; showFriend looks that
		// up and loads no page if it finds no row.
		serverId = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		setTimedAction("Friend Detail");
		actionBar.setText(SyncEngine.localizeString(this, "Friend"));
		// The only right button, so onItemPressed treats any index as the message button.
		actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
		actionBar.setOnItemPressedListener(this);
		showFriend();
	}

	private void showFriend() {
		Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName, title, company, phone, email, status, profileImageUrl, serverId, shareSchedule FROM friends WHERE serverId = ?", new String[] { serverId });
		// With no matching row the web view keeps whatever it showed before.
		if (!friend.moveToFirst()) {
			friend.close();
			return;
		}
		serverId = friend.getString(8);
		setTimedId(serverId);
		contact.setDisplayName(friend.getString(0) + " " + friend.getString(1));
		contact.setPhoneNumber(friend.getString(4));
		contact.setEmailAddress(friend.getString(5));

		// The template text is localized first; then each placeholder is filled with assign and
		// each block kept with parse.
		Template tpl = new Template(SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.friend_html)));
		tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
		tpl.assign("NAME", TextUtils.htmlEncode(contact.getDisplayName()));
		assignPart(tpl, "PHOTO", friend.getString(7), "main.photo");
		assignPart(tpl, "TITLE", friend.getString(2), "main.title");
		assignPart(tpl, "COMPANY", friend.getString(3), "main.company");
		assignPart(tpl, "PHONE", friend.getString(4), "main.phone");
		assignPart(tpl, "EMAIL", friend.getString(5), "main.email");
		assignPart(tpl, "STATUS", friend.getString(6), "main.status");

		// The pattern follows the device's 24-hour setting, each with a localizable string and a
		// built-in default; the show's time zone makes items read in show time rather than device
		// time.
		SimpleDateFormat format = new SimpleDateFormat(DateFormat.is24HourFormat(this)
				? SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm")
				: SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
		format.setTimeZone(FMDatabase.getTimeZone(this));
		Cursor items = UserDatabase.getDatabase(this).rawQuery("SELECT rowId, name, date FROM friendScheduleItems WHERE friendId = ? ORDER BY date", new String[] { serverId });
		while (items.moveToNext()) {
			tpl.assign("ITEMID", items.getString(0));
			tpl.assign("ITEMNAME", TextUtils.htmlEncode(items.getString(1)));
			// Dates are Unix seconds.
			tpl.assign("ITEMDATE", format.format(new Date(items.getLong(2) * 1000)));
			// Parsed once per row, so the item block repeats for each schedule item in date order.
			tpl.parse("main.schedule.item");
		}
		// The schedule heading and its block are kept only when at least one item was shown.
		if (items.getCount() > 0) {
			tpl.assign("FRIENDSCHEDULE", SyncEngine.localizeString(this, getString(R.string.friendschedule)));
			tpl.parse("main.schedule");
		}
		items.close();

		// shareSchedule 1 means the schedule is shared now, so the link offers to stop.
		tpl.assign("SHARESCHEDULE", SyncEngine.localizeString(this, friend.getInt(9) == 1 ? "Stop Sharing My Schedule" : "Share My Schedule"));
		tpl.assign("ADDCONTACT", SyncEngine.localizeString(this, "Add to Contacts"));
		friend.close();
		tpl.parse("main");
		// The asset base URL lets relative references in the template resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}

	/**
	 * Fills a field, HTML-escaped, and keeps its block only when the value is non-empty and not
	 * the text "null", so a friend with no title, for example, shows no title line.
	 */
	private static void assignPart(Template tpl, String name, String value, String block) {
		if (value != null && value.length() > 0 && !"null".equals(value)) {
			tpl.assign(name, TextUtils.htmlEncode(value));
			tpl.parse(block);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Markers are matched by substring in this order, so a URL holding several takes the first
		// branch; returning true keeps the web view from loading the URL itself.
		if (url.contains("addToContacts")) {
			ContactAbstractor.getInstance().saveContact(this, contact);
			Toast.makeText(this, SyncEngine.localizeString(this, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
		} else if (url.contains("shareSchedule")) {
			// The next friends sync sends the new setting as publish_schedule_to; it replaces the
			// friends' rows, so the page is shown again from the new ones.
			UserDatabase.getDatabase(this).execSQL("UPDATE friends SET shareSchedule = CASE shareSchedule WHEN 1 THEN 0 ELSE 1 END WHERE serverId = ?", new String[] { serverId });
			final FriendDetail ctx = this;
			new Thread(new Runnable() {
				public void run() {
					SyncEngine.updateFriends(ctx);
					ctx.runOnUiThread(new Runnable() {
						public void run() {
							showFriend();
						}
					});
				}
			}).start();
			// Shows the flipped label from the local row at once; the thread above shows the page
			// again once the sync has finished.
			showFriend();
		} else if (url.contains("friendScheduleItem")) {
			Intent i = new Intent(this, EditEvent.class);
			i.putExtra("id", Long.parseLong(Uri.parse(url).getQueryParameter("id")));
			i.putExtra("friendserverid", serverId);
			startActivity(i);
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
		return true;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		Intent i = new Intent(this, SendMessage.class);
		i.putExtra("id", serverId);
		// Request code 0; onActivityResult reads only the result code.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SendMessage answers 1 when sent and -1 (RESULT_OK) on an error.
		if (resultCode == RESULT_FIRST_USER) {
			Toast.makeText(this, SyncEngine.localizeString(this, "Message sent successfully"), Toast.LENGTH_SHORT).show();
		} else if (resultCode == RESULT_OK) {
			Toast.makeText(this, SyncEngine.localizeString(this, "There was an error sending your message"), Toast.LENGTH_SHORT).show();
		}
	}
}
