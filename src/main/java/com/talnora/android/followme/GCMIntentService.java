/*
 * Handles push messages and registration callbacks from Google Cloud Messaging. Each incoming
 * message carries a type extra. With no delegate set, message and alert types raise a notification
 * and the static updateAvailable flag is set. With a delegate set through setDelegate, messages go
 * to its pushMsgReceived and only alerts notify. The registration id is kept in the private GCM
 * preferences under the id key: it is written on registration and removed on unregistration.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String ID = "id";

	public interface Delegate {
		public void pushMsgReceived();
	}

	/**
	 * Static, so one delegate is shared by every instance of the service; messages keep going to
	 * it until removeDelegate clears it.
	 */
	public static Delegate delegate = null;
	public static boolean updateAvailable = false;

	public static void setDelegate(Delegate del) {
		delegate = del;
	}

	public static void removeDelegate() {
		delegate = null;
	}

	public GCMIntentService() {
		super("GCMIntentService");
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}
	@Override
	protected void onError(Context ctx, String errorId){
	}

	@Override
	protected boolean onRecoverableError(Context context,String errorId) {
		return false;
	}
	@Override
	protected void onMessage(Context ctx, Intent intent) {
		Bundle extras = intent.getExtras();
		// Every message must carry a type extra, because it is compared with equals below. Other
		// types raise no notification, but when there is no delegate they still set
		// updateAvailable.
		String type = extras.getString("type");
		if (delegate == null){
			// if this is a message
			if (type.equals("message")){
				Utils.pushNotification(ctx, SyncEngine.localizeString(this, "Message received") + ": " + extras.getString("msg"), true);
				// if this is an alert
			} else if (type.equals("alert")){
				Utils.pushNotification(ctx, extras.getString("msg"), true);

			}
			updateAvailable = true;
		} else {

			if (type.equals("message")){
				delegate.pushMsgReceived();
			} else if (type.equals("alert")){
				Utils.pushNotification(ctx, extras.getString("msg"), true);
			}
		} 

	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		SharedPreferences prefs = getSharedPreferences("GCM", MODE_PRIVATE);
		// The write is skipped when the stored id already matches; the first registration compares
		// against the empty default.
		if (!regId.equals(prefs.getString(ID, ""))){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ID, regId);
			editor.commit();
		}
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
		SharedPreferences prefs = getSharedPreferences("GCM", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(ID);
		editor.commit();
	}

}
