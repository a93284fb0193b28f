/*
 * Reports whether an active network exists and is connected; a missing ConnectivityManager or no
 * active network gives false.
 */
package com.kw.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Net {

    /**
     * true gdy aktywna siec jest polaczona (wymaga ACCESS_NETWORK_STATE).
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
