/*
 * Reports whether the active network is connected, using LoginSdk's app context.
 */
package com.km.loginplugin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.km.loginplugin.LoginSdk;

public class NetworkUtil {

	public static boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager) LoginSdk.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
