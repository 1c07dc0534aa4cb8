/*
 * Regex checks for e-mail and password input.
 */
package com.km.loginplugin.util;

import java.util.regex.Pattern;

public class ValidateUtil {

	public static boolean matches(String input, String regex){
		// Pattern.matches needs the whole input to match; null input gives false.
		return input != null && Pattern.matches(regex, input);
	}

	public static boolean isValidEmail(String email){
		return matches(email, "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 密码: 6-20位字母或数字
	 */
	public static boolean isValidPassword(String password){
		return matches(password, "^[a-zA-Z0-9]{6,20}$");
	}
}
