package com.km.loginplugin.util;

public class UrlConfig {

	/**
	 * Also read by Logger on every call, so it controls logging as well as which hosts are used.
	 */
	public static boolean debug = false;
	
	public static String apiBase;
	public static String paymentUrl;
	public static String orderUrl;
	public static String receiptUrl;
	public static String privacyUrl;
	public static String scheme;
	private static String domain;
	private static String gameHost;
	private static String payHost;
	
	public static void refreshUrls(){
		scheme = debug? "http://":"https://";
		domain = "sdk-host.example";
		
		//api接口地址
		gameHost = debug? "t.game.sdk-test.example":"game."+domain;
		
		payHost = debug? "t.pay."+domain:"pay."+domain;
		
		apiBase = scheme + gameHost +"/v1/";
		
		//接入支付
		paymentUrl = scheme + payHost + "/payment/index.php?token=#TOKEN#&uid=#ID#";
		
		//获取订单
		orderUrl = scheme + payHost + "/googleplay/getOrder.php";
		
		//获取收据
		receiptUrl = scheme  + payHost + "/googleplay/getReceipt.php";
		
		// The privacy page uses the same address in both modes.
		privacyUrl = "https://sdk-host.example/privacy.html";
	}
	
	static {
		refreshUrls();
	}
}
