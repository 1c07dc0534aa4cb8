/*
 * Public entry point for the host app: init and release go to LoginSdk, setDebug switches
 * environments, callLogin and callLogout open the login screen through AccountManager, and pay
 * opens PaymentWebActivity. Each screen is started for a result, so the host receives it in
 * onActivityResult under REQUEST_CODE_LOGIN or REQUEST_CODE_PAY.
 */
package com.km.loginplugin.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.km.loginplugin.LoginSdk;
import com.km.loginplugin.activity.PaymentWebActivity;

import java.util.Map;

public class KMSDK {

	/**
	 * 支付成功
	 */
	public static final String EXTRA_DATA_PAY_SUCCESS = "extra_data_pay_success";
	
	/**
	 * 用户ID
	 */
	public static final String EXTRA_DATA_USER_ID = "extra_data_user_id";
	
	/**
	 * 用户token
	 */
	public static final String EXTRA_DATA_USER_TOKEN = "extra_data_user_token";
	
	/**
	 * Passed to startActivityForResult, so the host can tell a login result from a payment result.
	 */
	public static final int REQUEST_CODE_LOGIN = 101;
	
	public static final int REQUEST_CODE_PAY = 102;
	
	public static final String VERSION = "1.5";
	
	/**
	 * pay reads only the productId key; every other entry in the map is just appended to the URL.
	 */
	public static final String MAP_KEY_PRODUCT_ID = "productId";
	public static final String MAP_KEY_PROP = "prop";
	public static final String MAP_KEY_DELIVER_INFO = "deliver_info";
	public static final String MAP_KEY_DELIVER_SERVER = "deliver_server";
	public static final String MAP_KEY_DELIVER_SID = "deliver_sid";
	public static final String MAP_KEY_ORDER = "order";
	public static final String MAP_KEY_DESCRIPTION = "description";
	public static final String MAP_KEY_ROLE_NAME = "roleName";
	public static final String MAP_KEY_ROLE_ID = "roleId";
	
	/**
	 * 初始化SDK
	 */
	public static void init(Application context){
		LoginSdk.init(context);
	}
	
	public static void release(){
		LoginSdk.logout();
	}
	
	/**
	 * 调试模式, 切换测试环境并开启日志
	 */
	public static void setDebug(boolean debug){
		// The URLs are rebuilt at once because UrlConfig only recomputes them in refreshUrls.
		UrlConfig.debug = debug;
		UrlConfig.refreshUrls();
	}
	
	public static String getVersion(){
		return VERSION;
	}


	/**
	 * 登录
	 * 结果在 onActivityResult(int requestCode, int resultCode, Intent data) 中返回,
	 * requestCode == KMSDK.REQUEST_CODE_LOGIN
	 */
	public static void callLogin(Activity act){
		AccountManager.getInstance().login(act);
	}
	
	/**
	 * 登出
	 * 结果在 onActivityResult(int requestCode, int resultCode, Intent data) 中返回,
	 * requestCode == KMSDK.REQUEST_CODE_LOGIN
	 */
	public static void callLogout(Activity act){
		AccountManager.getInstance().logout(act);
	}
	
	/**
	 * 充值
	 * 结果在 onActivityResult(int requestCode, int resultCode, Intent data) 中返回,
	 * requestCode == KMSDK.REQUEST_CODE_PAY
	 * @param act
	 * @param params  productId, prop, deliver_info, deliver_sid, deliver_server, order, description, roleName, roleId
	 */
	public static void pay(Activity act, Map<String, String> params){
		String productId = null;
		StringBuilder paramBuilder = new StringBuilder();
		if(params != null){
			productId = params.get(MAP_KEY_PRODUCT_ID);
			for(Map.Entry<String, String> entry : params.entrySet()){
				// paymentUrl already has a query string, so each entry is added as "&key=value"
				// with no encoding. For example, {productId=p1} gives paymentUrl +
				// "&productId=p1", and the entries follow the map's iteration order.
				paramBuilder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		Intent it = new Intent(act, PaymentWebActivity.class);
		it.putExtra("base_webview_url", UrlConfig.paymentUrl + paramBuilder.toString());
		it.putExtra("extra_product_id", productId);
		
		act.startActivityForResult(it, REQUEST_CODE_PAY);
		
	}
}
