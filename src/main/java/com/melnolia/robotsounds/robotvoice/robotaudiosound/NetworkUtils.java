package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtils {

    /**
     * The application context, set by init.
     */
    static Context appContext;

    /**
     * Keeps the application context of the given context. Called once when AudioCacheService starts.
     */
    static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field doesn't
        // hold an activity or service.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true if the device has a connected network.
     */
    static boolean isOnline() {
        // init must have run first; appContext is null before it.
        ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
