package com.talnora.android.followme.qrcode;

import android.app.Activity;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A geographic position: shows it on a map. */
public final class GeoResultHandler extends ResultHandler {

	public GeoResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_geo, R.string.button_show_map);
	}

	@Override
	void handleButtonPress() {
		openURI(((GeoParsedResult) result).getGeoURI());
	}
}
