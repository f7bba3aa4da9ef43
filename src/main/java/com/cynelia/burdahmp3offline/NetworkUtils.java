/*
 * Answers whether the device is online from the active network's state; appContext must be set
 * before the first call.
 */
package com.cynelia.burdahmp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /** The application's context, handed over by AudioCacheService.onCreate. */
    static Context appContext;

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which the test forces to simulate being offline.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
