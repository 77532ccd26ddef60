/*
 * Answers connectivity questions from the active network the system connectivity service reports,
 * looked up afresh on every call. Each check returns false when there is no active network or it
 * is not connected; the Wi-Fi and mobile checks also compare the network's type.
 */
package com.valrotra.OmarAbdullah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static so that any code can ask without a Context; it reads the application's context.
 */
public class NetworkChecker {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Null means there is no active network at all.
        return (info != null) && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobile() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
