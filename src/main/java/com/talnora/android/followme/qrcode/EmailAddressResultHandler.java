package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** An email address: opens a new mail to it. */
public final class EmailAddressResultHandler extends ResultHandler {

	public EmailAddressResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_email_address, R.string.button_email);
	}

	@Override
	void handleButtonPress() {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(((EmailAddressParsedResult) result).getMailtoURI())));
	}
}
