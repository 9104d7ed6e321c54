/*
 * Application class that installs MultiDex when the app starts.
 */
package com.belvabex.jtzmanager2024;

import android.app.Application;

import androidx.multidex.MultiDex;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize MultiDex
        MultiDex.install(this);
    }
}
