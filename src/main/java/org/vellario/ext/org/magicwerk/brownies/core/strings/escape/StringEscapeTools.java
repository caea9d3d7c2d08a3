package org.vellario.ext.org.magicwerk.brownies.core.strings.escape;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Tool methods for escaping strings.
 */
public class StringEscapeTools {

	/**
	 * Returns the value as hexadecimal string with lower case digits and without leading zeros, e.g. "ff" for 255.
	 */
	public static String toHex(int value) {
		return Integer.toHexString(value);
	}

	/**
	 * Returns the bytes of a string of hexadecimal digit pairs, e.g. {1, -1} for "01ff". Fails if the string is
	 * not made of such pairs.
	 */
	public static byte[] fromHex(String str) {
		CheckTools.check(str.length() % 2 == 0, "Invalid hex string: {}", str);
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(str.charAt(2 * i), 16);
			int lo = Character.digit(str.charAt(2 * i + 1), 16);
			CheckTools.check(hi != -1 && lo != -1, "Invalid hex string: {}", str);
			bytes[i] = (byte) (hi << 4 | lo);
		}
		return bytes;
	}
}
