package com.talnora.android.followme.qrcode;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** Plain text: searches the web for it. */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, R.string.result_text, R.string.button_web_search);
	}

	@Override
	void handleButtonPress() {
		// Uses the display text, so this works for any ParsedResult and needs no cast.
		webSearch(getDisplayContents().toString());
	}
}
