/*
 * Runs HTTP calls on one shared loopj SyncHttpClient, which blocks the calling thread, so the
 * response handler has run by the time get or post returns. Each call first replaces the client's
 * headers with the given map and sets a user agent that is built once from the app version, the OS
 * release and the device id.
 */
package com.km.loginplugin.util;

import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.HashMap;

public class HttpHelper {
	 
	 private static AsyncHttpClient asyncClient = new AsyncHttpClient();
	 private static SyncHttpClient syncClient = new SyncHttpClient();

	 static String userAgent = null;
	 
	 /**
	  * For version 2.1 on Android 10 the result is "Android_version=2.1;system=10,deviceId="
	  * followed by the id; it is cached after the first call.
	  */
	 public static String getUserAgent(){
	      if(userAgent == null){
	    	  String statics =  "Android_version="+AppInfo.getVersionName()+";"
	                  +"system="+Build.VERSION.RELEASE+",";
	    	  userAgent = statics + "deviceId=" + DeviceUtils.getDeviceId();
	      }
	      return userAgent;
	  }
 
 
	/**
	 * @param urlString
	 *            http request url
	 * @param headers
	 *            http heads(key and value)
	 * 
	 * @param responseHandler
	 * 
	 */
	public static void get(String urlString, RequestParams params , AsyncHttpResponseHandler responseHandler, HashMap<String, String> headers) {
		
		if(syncClient == null){
			syncClient = new SyncHttpClient();
		}
		if (headers != null) {
			// Headers are cleared on every call, so headers from an earlier request are not sent
			// again.
			syncClient.removeAllHeaders();
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				// Entries with a null value are skipped.
				if(value != null) {
					syncClient.addHeader(key, value);
				}
			}
		} else {
			syncClient.removeAllHeaders();
		}
		syncClient.setUserAgent(getUserAgent());
		syncClient.get(urlString, params, responseHandler);
	}
	
    public static void post(String uri, RequestParams params, int timeout, AsyncHttpResponseHandler responseHandler, HashMap<String, String> headers) {
    	if(syncClient == null){
			syncClient = new SyncHttpClient();
		}
    	if (headers != null) {
    		syncClient.removeAllHeaders();
    		for (String key : headers.keySet()) {
        		String value = headers.get(key);
				if(value != null) {
					syncClient.addHeader(key, value);
				}
            }
		} else {
			syncClient.removeAllHeaders();
		}
    	syncClient.setUserAgent(getUserAgent());
    	syncClient.setTimeout(timeout);
    	syncClient.post(uri, params, responseHandler);
    }
}
