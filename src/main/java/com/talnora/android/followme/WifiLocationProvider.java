/*
 * Guesses the device's place and map position by matching Wi-Fi scans against stored readings in
 * placeWifiSignals. start registers this receiver for scan results and asks for a scan. Each
 * onReceive sums scores per reference point and reports the best point's place and map coordinates
 * to the delegate, or all zeros if there is none. While scanning is set, it also asks for the next
 * scan two seconds later, so scans repeat until stop clears the flag and unregisters.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLocationProvider extends BroadcastReceiver {

    public interface WifiLocationProviderDelegate {
        void wifiLocationUpdated(int placeId, float mapX, float mapY, float score);
    }

    /**
     * Called on every scan result, including reports with no fix, so it must not be null.
     */
    WifiLocationProviderDelegate delegate;
    Context ctx;

    public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
        this.delegate = delegate;
        this.ctx = ctx;
    }

    WifiManager wifiManager;
    boolean scanning;
    WifiManager.WifiLock wifiLock;

    public void start() {
        wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        scanning = true;
    }

    /**
     * Does nothing unless start ran, so repeated calls unregister only once.
     */
    public void stop() {
        if (scanning) {
            scanning = false;
            ctx.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // wifiManager is assigned in start, so scan results can only be handled after start.
        List<ScanResult> results = wifiManager.getScanResults();
        boolean locationFound = false;


        if (results != null) {

            HashMap<String, Float> scoresById = new HashMap<String, Float>();

            for (ScanResult result : results) {
                // Matches the lower-cased BSSID and the exact signal level as text, so a stored
                // reading must equal the integer level to count. Each matching row adds its score
                // to the total for its serverId. Example: two access points matching p1 with
                // scores 3 and 4 give p1 a total of 7.
                Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, score FROM placeWifiSignals WHERE bssid = ? AND reading = ?", new String[] { result.BSSID.toLowerCase(), Integer.toString(result.level) });
                while (c.moveToNext()) {
                    Float value = scoresById.get(c.getString(0));
                    if (value == null) {
                        value = 0f;
                    }
                    value += c.getFloat(1);

                    scoresById.put(c.getString(0), value);
                }
                c.close();
            }

            String maxPoint = null;
            // Starting at 0 means only a positive total can win. With equal totals, the first key
            // seen in HashMap's unspecified order is kept.
            float maxScore = 0f;
            for (String pointId : scoresById.keySet()) {
                float thisScore = (float)scoresById.get(pointId);
                if (maxScore < thisScore) {
                    maxScore = thisScore;
                    maxPoint = pointId;
                }
            }

            if (maxPoint != null) {

                Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, mapX, mapY FROM placeWifiSignals WHERE serverId = ? LIMIT 1", new String[] { maxPoint });
                if (c.moveToFirst()) {

                    // The reported score is the best total divided by the number of scan results,
                    // times 10; a total of 7 across 14 results gives 5.
                    delegate.wifiLocationUpdated(c.getInt(0), c.getFloat(1), c.getFloat(2), (maxScore / (float)results.size() * 10f));
                    locationFound = true;

                }
                c.close();

            }
        }
        if (!locationFound) {
            // Zeros for place, position and score report that no position was found.
            delegate.wifiLocationUpdated(0, 0f, 0f, 0f);
        }

        if (scanning) {
            // A new Timer is created each cycle, and the next scan starts 2000 ms later.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked again because stop may run during the delay.
                    if (scanning) {
                        wifiManager.startScan();
                    }
                }
            }, 2000);
        }
    }
}
