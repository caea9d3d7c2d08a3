package org.vellario.ext.org.magicwerk.brownies.core.strings.escape;

import java.util.HexFormat;

/**
 * Tool methods for escaping strings.
 */
public class StringEscapeTools {

	/**
	 * Returns the value as hexadecimal string with lower case digits and without leading zeros, e.g. "ff" for 255.
	 */
	public static String toHex(int value) {
		// Negative values give their two's complement, e.g. -1 gives "ffffffff".
		return Integer.toHexString(value);
	}

	/**
	 * Returns the bytes of a string of hexadecimal digit pairs, e.g. {1, -1} for "01ff". Fails if the string is
	 * not made of such pairs.
	 */
	public static byte[] fromHex(String str) {
		// HexFormat accepts upper and lower case digits and throws IllegalArgumentException for an
		// odd length or another character.
		return HexFormat.of().parseHex(str);
	}
}
