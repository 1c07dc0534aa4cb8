/*
 * Reads the host app's versionName from PackageManager through LoginSdk's app context.
 */
package com.km.loginplugin.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.km.loginplugin.LoginSdk;

public class AppInfo {

	/**
	 * 宿主应用的版本名
	 */
	public static String getVersionName(){
		Context context = LoginSdk.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the package lookup fails, after the stack trace is printed.
		return "";
	}
}
