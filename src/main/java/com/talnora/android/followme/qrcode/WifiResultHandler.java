package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A Wi-Fi network: adds it and connects to it. */
public final class WifiResultHandler extends ResultHandler {

	public WifiResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_wifi, R.string.button_wifi);
	}

	@Override
	void handleButtonPress() {
		WifiParsedResult network = (WifiParsedResult) result;
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes an SSID in double quotes; without them the value is read as hex.
		config.SSID = '"' + network.getSsid() + '"';
		switch (NetworkType.forIntentValue(network.getNetworkEncryption())) {
		case WEP:
			// The quotes mark an ASCII key; a WEP network still uses key management NONE.
			config.wepKeys[0] = '"' + network.getPassword() + '"';
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WPA:
			// The quotes mark a passphrase rather than a hex key.
			config.preSharedKey = '"' + network.getPassword() + '"';
			break;
		// Any other encryption type, including an unrecognized one, is set up as an open network.
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// addNetwork returns -1 on failure; true disables the other networks so this one is tried.
		wifi.enableNetwork(wifi.addNetwork(config), true);
	}
}
