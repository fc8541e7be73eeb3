package com.talnora.android.followme.qrcode;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A web address: opens it in the browser. */
public final class URIResultHandler extends ResultHandler {

	public URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_uri, R.string.button_open_browser);
	}

	@Override
	void handleButtonPress() {
		// The URI reaches Uri.parse unchanged, so a string without a scheme may match no app.
		openURI(((URIParsedResult) result).getURI());
	}
}
