package com.miravex.cumo.android.rmv.app;

import app.database.AppSession;
import app.navigation.FragmentFactoryRegistry;
import app.net.ApiManager;

/**
 * The app's Application as a new process starts it for each test (robolectric.properties): the
 * session, API manager and screen registry that an earlier test left in the shared class loader
 * are dropped first.
 */
public class FreshStartApplication extends RMV20Application {
    @Override
    public void onCreate() {
        AppSession.instance = null;
        ApiManager.instance = null;
        FragmentFactoryRegistry.instance = null;
        super.onCreate();
    }
}
