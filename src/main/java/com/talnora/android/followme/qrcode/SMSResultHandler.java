package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A text message: opens the messaging app with it. */
public final class SMSResultHandler extends ResultHandler {

	public SMSResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_sms, R.string.button_sms);
	}

	@Override
	void handleButtonPress() {
		// ACTION_SENDTO with the sms URI opens a compose screen and sends nothing by itself; the
		// cast needs an SMSParsedResult.
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(((SMSParsedResult) result).getSMSURI())));
	}
}
