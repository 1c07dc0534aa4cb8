/*
 * Writes info and warning logs only while UrlConfig.debug is set, checking it on every call.
 */
package com.km.loginplugin.util;

import android.util.Log;

public class Logger {
	
	public static void info(String tag, String msg){
		if(UrlConfig.debug){
			Log.i(tag, msg);
		}
	}
	
	public static void warn(String tag,String msg){
		if(UrlConfig.debug){
			Log.w(tag, msg);
		}
	}
}
