/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the
 * login plug-in calls. Initialising it needs nothing here.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
