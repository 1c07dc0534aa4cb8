/*
 * Reads the telephony device id through LoginSdk's application context and returns null when the
 * permission check throws a SecurityException; HttpHelper puts the result into its user agent.
 */
package com.km.loginplugin.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.km.loginplugin.LoginSdk;

public class DeviceUtils {

	public static String getDeviceId(){
		String deviceId = null;
		if(TextUtils.isEmpty(deviceId)){
			TelephonyManager tm = (TelephonyManager) LoginSdk.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceId = tm.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}
}
