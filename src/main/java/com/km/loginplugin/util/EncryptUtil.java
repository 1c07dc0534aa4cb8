/*
 * Hashes text with a named MessageDigest algorithm and writes the bytes as hex. An unknown
 * algorithm name becomes an IllegalArgumentException.
 */
package com.km.loginplugin.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 * 按算法(如 "SHA-1", "MD5")计算UTF-8字符串的摘要, 返回小写十六进制
	 */
	public static String digest(String text, String algorithm){
		try {
			byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for(byte b : bytes){
				// b & 0xff maps a negative byte into 0 to 255, and %02x pads it: -1 gives ff, 10
				// gives 0a.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
