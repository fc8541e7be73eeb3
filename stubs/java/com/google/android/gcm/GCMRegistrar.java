/*
 * Stands in for Google's GCM client library (com.google.android.gcm.GCMRegistrar, gcm.jar),
 * which no registry serves. There is no Google server here: registering makes an id on the
 * device and hands it to the app's GCMIntentService as GCM's REGISTRATION intent would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Registration calls the app makes; the id is kept in the library's own preferences.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";
	private static final String REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context ctx) {
		// Only the API level is checked here, while Google's checkDevice also throws when the
		// Google services framework package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The stand-in needs no broadcast receiver in the manifest, so there is nothing to check. */
	public static void checkManifest(Context ctx) {
	}

	public static void register(Context ctx, String... senderIds) {
		String regId = getRegistrationId(ctx);
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString();
			setRegistrationId(ctx, regId);
		}
		deliver(ctx, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	/** Returns "" when not registered. */
	public static String getRegistrationId(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
	}

	public static boolean isRegistered(Context ctx) {
		return getRegistrationId(ctx).length() > 0;
	}

	/** Google's releases its retry receiver here; the stand-in holds none. */
	public static void onDestroy(Context ctx) {
	}

	static void setRegistrationId(Context ctx, String regId) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REG_ID, regId).commit();
	}

	/** Starts the app's service named GCMIntentService, as GCM's broadcast receiver does. */
	private static void deliver(Context ctx, Intent intent) {
		try {
			ServiceInfo[] services = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo s : services) {
				if (s.name.endsWith(".GCMIntentService")) {
					ctx.startService(intent.setClassName(ctx, s.name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
