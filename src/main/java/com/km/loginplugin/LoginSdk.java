/*
 * Keeps the login state for the whole process in static fields. init stores the application
 * context, starts the Facebook SDK and app event logging, and opens the account database; logout
 * sets the id to 0 and the token to null, then calls closeAll on DatabaseManager.
 */
package com.km.loginplugin;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.km.loginplugin.db.DatabaseManager;

/**
 * 登录SDK
 */
public class LoginSdk {

    /**
     * Null until init runs, so callers of getAppContext, such as LoginActivity's toasts, depend on
     * init being called first.
     */
    private static Context appContext;
    private static int userId;
    private static String userToken;

    public static void init(Application application) {
        appContext = application.getApplicationContext();
        FacebookSdk.sdkInitialize(LoginSdk.appContext);
        AppEventsLogger.activateApp(application);
        DatabaseManager.getInstance().getAccountDatabase();
    }

    public static void logout() {
        userId = 0;
        userToken = null;
        DatabaseManager.getInstance().closeAll();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getUserId() {
        return userId;
    }

    public static void setUserId(int userId) {
        LoginSdk.userId = userId;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static void setUserToken(String token) {
        LoginSdk.userToken = token;
    }
}
