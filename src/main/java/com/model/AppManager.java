package com.model;

import android.content.Context;

/**
 * Application-wide holder, initialised once by CalberioApp.onCreate with the application context.
 */
public class AppManager {
    private static AppManager instance;
    private Context context;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
