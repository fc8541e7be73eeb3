package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;

/**
 * Shows one kind of scanned code the way CaptureActivity lays it out: a title, the contents and
 * one action button.
 */
public abstract class ResultHandler {
	final Activity activity;
	final ParsedResult result;
	/**
	 * Both are string resource ids, not text; callers resolve them against the activity's
	 * resources.
	 */
	private final int title;
	private final int buttonText;

	ResultHandler(Activity activity, ParsedResult result, int title, int buttonText) {
		this.activity = activity;
		this.result = result;
		this.title = title;
		this.buttonText = buttonText;
	}

	int getDisplayTitle() {
		return title;
	}

	CharSequence getDisplayContents() {
		return result.getDisplayResult();
	}

	int getButtonText() {
		return buttonText;
	}

	abstract void handleButtonPress();

	/**
	 * Any app that handles ACTION_VIEW for this URI may open it; startActivity throws
	 * ActivityNotFoundException if none does.
	 */
	void openURI(String uri) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * The query travels in the SearchManager.QUERY extra, not as the intent's data URI.
	 */
	void webSearch(String query) {
		Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
		i.putExtra(SearchManager.QUERY, query);
		activity.startActivity(i);
	}
}
