/*
 * Routes an app link to the screen that shows it. launchUri sends links of any other scheme to the
 * system, checks whether the host's feature must be unlocked first, splits the query into a
 * parameter map, and picks an Intent by host. It builds that Intent directly or through a screen
 * class's own handle helper. The chosen Intent, possibly null, then goes through start, which
 * drops empty results and starts the rest. Some hosts work by side effect instead: hunt shows a
 * prompt that relaunches as huntCode, huntCode stores a completed goal, and an unlock relaunches
 * the same URI.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Opens an app URI (scheme fm_shortcode or the show abbreviation, host = dashboard target or page
 * link, query = its parameters) on its screen; any other link goes to the system. A locked
 * target asks for its unlock code first. An unknown host names a ScreenRenderer screen.
 */
public class FMUriLauncher {
	/**
	 * Hosts that open a screen with no parameters; launchUri checks this map before any other
	 * host, so a host listed here never reaches the branches further down.
	 */
	private static final HashMap<String, Class<?>> SCREENS = new HashMap<String, Class<?>>();
	static {
		SCREENS.put("alerts", Alerts.class);
		SCREENS.put("messages", Messages.class);
		SCREENS.put("exhibitorSearch", ExhibitorSearchList.class);
		SCREENS.put("schedule", MySchedule.class);
		SCREENS.put("twitter", Twitter.class);
		SCREENS.put("downloads", Downloads.class);
		SCREENS.put("photos", Photos.class);
		SCREENS.put("videos", Videos.class);
		SCREENS.put("library", Library.class);
		SCREENS.put("pressCenter", PressCenterList.class);
		SCREENS.put("barcodeScanner", CaptureActivity.class);
		SCREENS.put("registration", Assets.class);
		SCREENS.put("premiumDocuments", PremiumDownloads.class);
		SCREENS.put("leads", Leads.class);
		SCREENS.put("privacyPolicy", PrivacyPolicy.class);
		SCREENS.put("settings", Settings.class);
	}

	public static void launchUri(final Context ctx, final Uri uri) {
		String scheme = uri.getScheme();
		// Only the app's shortcode scheme or the show abbreviation makes an app link; a missing or
		// other scheme goes to the system as a plain view intent.
		if (scheme == null || !(scheme.equals(ctx.getString(R.string.fm_shortcode)) || scheme.equals(SyncEngine.abbreviation(ctx)))) {
			start(ctx, new Intent(Intent.ACTION_VIEW, uri));
			return;
		}
		// A URI with no host is handled as the empty host, which matches none of the named
		// branches.
		final String h = uri.getHost() == null ? "" : uri.getHost();
		// Leads and lead capture are the exhibitor module's: off an exhibitor device its code is asked for first.
		final String f = (h.equals("leads") || h.equals("leadCapture")) && !SyncEngine.isExhibitorDevice(ctx) ? "exhibitorModule" : h;
		// The unlock callback relaunches the whole URI only when the features it reports include
		// f, so the relaunch passes through this check again; an unlock whose features lack f
		// opens nothing.
		if (!f.equals(h) || SyncEngine.isFeatureLocked(ctx, h, false)) {
			SyncEngine.handleUnlock(ctx, f, new SyncEngine.UnlockDelegate() {
				public void unlockFinished(Context c, Boolean success, String[] features) {
					if (features != null && Arrays.asList(features).contains(f)) {
						launchUri(c, uri);
					}
				}
			});
			return;
		}
		// Query split by hand, values decoded, as the app's other URI readers do.
		HashMap<String, String> p = new HashMap<String, String>();
		if (uri.getEncodedQuery() != null) {
			// Each pair is split on '=': a key with no '=' maps to null, a value holding a further
			// '=' keeps only the text before it ("a=b=c" gives a to "b"), keys stay encoded, and a
			// repeated key keeps its last value.
			for (String s : uri.getEncodedQuery().split("&")) {
				String[] kv = s.split("=");
				p.put(kv[0], kv.length > 1 ? Uri.decode(kv[1]) : null);
			}
		}
		Intent i = null;
		if (SCREENS.containsKey(h)) {
			i = new Intent(ctx, SCREENS.get(h));
		} else if (h.equals("leadCapture")) {
			i = new Intent(ctx, CaptureActivity.class).putExtra("leadCapture", true);
		} else if (h.equals("documents") || h.equals("dailies")) {
			// Both hosts share one screen, told apart by the type extra.
			i = new Intent(ctx, ShowDocuments.class).putExtra("type", h.equals("documents") ? "document" : "daily");
		} else if (h.equals("document")) {
			i = ShowDocuments.handleDocumentAction(ctx, p.get("url"));
		} else if (h.equals("exhibitors")) {
			i = Exhibitors.handleExhibitorsAction(ctx, p);
		} else if (h.equals("qrLead") && p.containsKey("handout")) {
			// A handout or video the show does not hold opens nothing.
			String url = column(ctx, "SELECT permalink FROM exhibitorHandouts WHERE serverId = ?", p.get("handout"));
			i = url == null ? null : ExhibitorDetail.handleHandoutAction(ctx, url);
		} else if (h.equals("video") || h.equals("qrLead") && p.containsKey("video")) {
			String url = h.equals("video") ? p.get("url") : column(ctx, "SELECT permalink FROM exhibitorVideos WHERE serverId = ?", p.get("video"));
			// A missing url or an unknown video leaves i null, so start opens nothing.
			i = url == null ? null : new Intent(ctx, VideoPlayer.class).setData(Uri.parse(url));
		} else if (h.equals("product") || h.equals("qrLead") && p.containsKey("product")) {
			i = ProductDetail.handleProductAction(ctx, p);
		} else if (h.equals("exhibitor") || h.equals("qrLead")) {
			i = ExhibitorDetail.handleExhibitorAction(ctx, p);
		} else if (h.equals("products")) {
			i = Products.handleProductAction(ctx, p);
		} else if (h.equals("event")) {
			i = EventDetail.handleEventAction(ctx, p);
		} else if (h.equals("entertainment") || h.equals("events")) {
			if (h.equals("entertainment")) {
				// entertainment is the events list limited to type Entertainment, put into the
				// same map the events helper reads.
				p.put("type", "Entertainment");
			}
			i = Events.handleEventsAction(ctx, p);
		} else if (h.equals("scheduleItem")) {
			try {
				// A missing or non-numeric scheduleItem makes parseLong throw, so the link opens
				// nothing.
				i = new Intent(ctx, EditEvent.class).putExtra("id", Long.parseLong(p.get("scheduleItem")));
			} catch (NumberFormatException e) {
				i = null;
			}
		} else if (h.equals("alert")) {
			i = AlertDetail.handleAlertAction(ctx, p);
		} else if (h.equals("message")) {
			// The message opens as a meeting response when its row carries a meetingId that is
			// neither NULL nor the text 'null'; otherwise, including when no row matches, it opens
			// as a plain message.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT meetingId FROM userMessages WHERE serverId = ? AND meetingId IS NOT NULL AND meetingId IS NOT 'null'", new String[] { p.get("message") });
			i = c.moveToFirst() ? new Intent(ctx, MeetingResponseDetail.class).putExtra("meetingid", c.getString(0))
					: new Intent(ctx, MessageDetail.class).putExtra("serverId", p.get("message"));
			c.close();
		} else if (h.equals("speaker")) {
			i = SpeakerDetailHTML.handleSpeakerAction(ctx, p);
		} else if (h.equals("speakers")) {
			i = Speakers.handleSpeakersAction(ctx, p);
		} else if (h.equals("people")) {
			i = People.handlePeopleAction(ctx);
		} else if (h.equals("friends")) {
			// Friends needs a filled-out profile; without one the profile screen opens instead.
			i = new Intent(ctx, MyProfile.profileFilledOut(ctx) ? Friends.class : MyProfile.class);
		} else if (h.equals("localPlaces")) {
			i = LocalBusinesses.handleEventsAction(ctx, p);
		} else if (h.equals("places")) {
			i = Places.handlePlacesAction(ctx, p);
		} else if (h.equals("map")) {
			i = Places.handleMapAction(ctx, p.get("place"), p.get("booth"));
		} else if (h.equals("hitList")) {
			i = HitListPlaces.handleHitListAction(ctx, p);
		} else if (h.equals("news")) {
			i = News.handleNewsAction(ctx, p);
		} else if (h.equals("newsList")) {
			i = NewsList.handleNewsAction(ctx, p);
		} else if (h.equals("abstracts")) {
			i = AbstractsList.handleAbstractsAction(ctx, p);
		} else if (h.equals("offers")) {
			i = SpecialOffers.handleSpecialOffersAction(ctx, p);
		} else if (h.equals("offer")) {
			Cursor c = AdEngine.getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { p.get("offer") });
			// The click is logged and the ad opened only when the offer's serverId is in the ad
			// database; otherwise i stays null.
			if (c.moveToFirst()) {
				UserDatabase.logAction(ctx, "Ad Clicked", p.get("offer"));
				i = new Intent(ctx, FullScreenAdView.class).putExtra("ad", c.getLong(0));
			}
			c.close();
		} else if (h.equals("survey")) {
			i = SurveyEntity.handleSurveyAction(ctx, p);
		} else if (h.equals("notes")) {
			i = Notes.handleNotesActivity(ctx, p);
		} else if (h.equals("handout")) {
			// type=event sends the handout to EventDetail; any other type, or none, to
			// ExhibitorDetail.
			i = p.get("url") == null ? null : "event".equals(p.get("type")) ? EventDetail.handleHandoutAction(ctx, p.get("url")) : ExhibitorDetail.handleHandoutAction(ctx, p.get("url"));
		} else if (h.equals("sync")) {
			// Goes back to the launch screen, asking it to sync at once.
			i = new Intent(ctx, LaunchScreen.class).putExtra("force_sync", true).putExtra("no_delay", true);
		} else if (h.equals("hunt")) {
			// i stays null in this branch, so the dialog is all that shows until OK relaunches.
			final EditText code = new EditText(ctx);
			final String hunt = p.get("hunt");
			AlertDialog prompt = new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "Treasure Hunt"))
				.setMessage(SyncEngine.localizeString(ctx, "Enter the code you found")).setView(code)
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hunt and code are encoded so they survive the query split above and come
						// back decoded as the huntCode parameters.
						launchUri(ctx, Uri.parse(uri.getScheme() + "://huntCode?hunt=" + Uri.encode(hunt) + "&code=" + Uri.encode(code.getText().toString())));
					}
				})
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null).show();
			CaptureActivity.closeWith(ctx, prompt);
		} else if (h.equals("huntCode")) {
			// The goal is kept for upload; an incomplete profile is asked for, as hunts need one.
			ContentValues cv = new ContentValues();
			cv.put("huntId", p.get("hunt"));
			cv.put("goalCode", p.get("code"));
			// Stored in Unix seconds.
			cv.put("date", System.currentTimeMillis() / 1000);
			cv.put("synced", 0);
			UserDatabase.getDatabase(ctx).insert("completedGoals", null, cv);
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Code accepted"), Toast.LENGTH_SHORT).show();
			// With a filled-out profile i stays null, so the toast is the only feedback.
			if (!MyProfile.profileFilledOut(ctx)) {
				i = new Intent(ctx, MyProfile.class).putExtra("treasureHunt", true).putExtra("code", p.get("code"));
				if (p.containsKey("hunt")) {
					i.putExtra("hunt", p.get("hunt"));
				}
			}
		} else if (!h.equals("requestMeeting")) {
			// requestMeeting is handled by the exhibitor page before it reaches here.
			i = new Intent(ctx, ScreenRenderer.class).putExtra("name", h);
		}
		start(ctx, i);
	}

	/**
	 * Returns the first column of the first row, or null when no row matches.
	 */
	private static String column(Context ctx, String sql, String arg) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { arg });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** Helpers return null, or an Intent with no target after showing a dialog: nothing starts. */
	private static void start(Context ctx, Intent i) {
		if (i == null || (i.getComponent() == null && i.getAction() == null)) {
			return;
		}
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a Context that is not an Activity, such as the application
			// context, needs FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
