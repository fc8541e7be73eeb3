package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A phone number: opens the dialer with it. */
public final class TelResultHandler extends ResultHandler {

	public TelResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_tel, R.string.button_dial);
	}

	@Override
	void handleButtonPress() {
		// ACTION_DIAL only fills in the dialer, so no call permission is needed; the cast needs a
		// TelParsedResult.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(((TelParsedResult) result).getTelURI())));
	}
}
