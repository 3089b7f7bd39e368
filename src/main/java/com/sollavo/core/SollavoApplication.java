package com.sollavo.core;

import android.app.Application;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;

/**
 * Sets up the helpers and makes fresh stores for this run of the app.
 */
public class SollavoApplication extends Application {

    private static SollavoApplication sInstance;

    public static SollavoApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        LocaleUtils.init(this);
        SollavoDataStore.init(this);
        PlaybackDataStore.init(this);
    }
}
