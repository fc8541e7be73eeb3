package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;

/**
 * Set up once for the scanner: keeps the application context it works with.
 */
public class QRFinder {
	static Context context;

	/**
	 * The first call wins; later calls keep the first context.
	 */
	static void init(Application app) {
		if (context == null) {
			context = app;
		}
	}
}
