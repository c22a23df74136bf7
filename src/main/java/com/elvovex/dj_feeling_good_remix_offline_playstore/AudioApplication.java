package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.Application;

/**
 * The application: gives {@link NetworkChecker} the context it asks the network state with.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = this;
    }
}
