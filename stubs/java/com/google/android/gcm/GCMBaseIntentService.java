/*
 * Stands in for Google's GCM client library (com.google.android.gcm.GCMBaseIntentService,
 * gcm.jar), which no registry serves. It turns GCM's intents into the callbacks the app overrides.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An IntentService: a REGISTRATION intent reaches onRegistered, onUnregistered or the error
 * callbacks, a RECEIVE intent (a push message) reaches onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context ctx, Intent intent);

	protected abstract void onError(Context ctx, String errorId);

	/** Returning true registers again. */
	protected boolean onRecoverableError(Context ctx, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context ctx, String regId);

	protected abstract void onUnregistered(Context ctx, String regId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
			// Deleted-messages notices are dropped in this stub; Google's library hands them to
			// onDeletedMessages.
			if (!"deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onMessage(ctx, intent);
			}
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(ctx, regId);
				onRegistered(ctx, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String old = GCMRegistrar.getRegistrationId(ctx);
				GCMRegistrar.setRegistrationId(ctx, "");
				onUnregistered(ctx, old);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				if (onRecoverableError(ctx, error)) {
					GCMRegistrar.register(ctx);
				}
			} else {
				onError(ctx, error);
			}
		}
	}
}
