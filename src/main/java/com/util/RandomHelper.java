/*
 * Draws random numbers and letter-digit strings from one shared SecureRandom.
 */
package com.util;

import java.security.SecureRandom;

public class RandomHelper {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	// 1..n
	public static int num(int n) {
		// nextInt(n) gives 0..n-1, so the result is 1..n; n must be positive.
		return random.nextInt(n) + 1;
	}

	// 字母与数字组成的随机串
	public static String getStringRandom(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from the 62 in CHARS; length 0 gives "".
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
