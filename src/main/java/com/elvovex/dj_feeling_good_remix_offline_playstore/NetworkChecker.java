package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It asks the application's
 * ConnectivityManager; {@link AudioApplication} hands it the context.
 */
public final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null
                : connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }
}
