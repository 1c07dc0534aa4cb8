/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the
 * login plug-in calls. It keeps the application context and nothing else.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
