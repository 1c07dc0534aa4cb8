/*
 * Passes the text to EncryptUtil.digest with the algorithm name "MD5".
 */
package com.km.loginplugin.util;

public class Md5Utils {

	/**
	 * 字符串的MD5值, 32位小写十六进制
	 */
	public static String md5(String text){
		return EncryptUtil.digest(text, "MD5");
	}
}
