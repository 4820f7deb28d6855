/*
 * Application subclass whose constructor and onCreate only defer to the platform defaults.
 */
package com.gmail.debock.steven.antcolony;

import android.app.Application;

public class AntColonyApplication extends Application {
    public AntColonyApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
