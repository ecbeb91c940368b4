package com.elvevik.fenvolin.application;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.elvevik.fenvolin.util.AppUtil;

public class ElveVikApplication extends Application {

    private static ElveVikApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AppUtil.init(this);
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(sInstance);
    }
}
