package com.talnora.android.followme.qrcode;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A book's ISBN: searches the web for it. */
public final class ISBNResultHandler extends ResultHandler {

	public ISBNResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, R.string.result_isbn, R.string.button_web_search);
	}

	@Override
	void handleButtonPress() {
		// The cast holds only for an ISBN result; any other result type throws ClassCastException.
		webSearch(((ISBNParsedResult) result).getISBN());
	}
}
