package com.talnora.android.followme.qrcode;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A product code: searches the web for it. */
public final class ProductResultHandler extends ResultHandler {

	public ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, R.string.result_product, R.string.button_web_search);
	}

	@Override
	void handleButtonPress() {
		// Searches the normalized product ID rather than the displayed text; the cast needs a
		// ProductParsedResult.
		webSearch(((ProductParsedResult) result).getNormalizedProductID());
	}
}
