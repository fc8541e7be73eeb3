/*
 * Runs on the IntentService worker thread: asks SyncEngine for the newest alert and, when there is
 * one, posts a notification with its title and description. Tapping it opens LaunchScreen with
 * force_sync set, and the fixed id 0 makes each new notification replace the previous one.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.talnora.android.followme.asceports13.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

	public AlertService() {
		super("Follow Me Alerter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject alert = SyncEngine.getNewestAlert(this);
		if (alert != null) {
			try {
				Notification not = new Notification(R.drawable.icon,
							"New Alert from " + getString(R.string.app_name),
							System.currentTimeMillis()+5000);
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Intent i = new Intent(this, LaunchScreen.class);
				i.putExtra("force_sync", true);
				// A missing title or description throws JSONException, which is swallowed, so no
				// notification is posted.
				not.setLatestEventInfo(this, alert.getString("title"),
										alert.getString("description"),
										PendingIntent.getActivity(this, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK));
				not.defaults = Notification.DEFAULT_ALL;
				not.flags = Notification.FLAG_AUTO_CANCEL;	// disappears when selected
				manager.notify(0, not);
			} catch (JSONException e) { }
		}
	}

}
