package org.vellario.ext.org.magicwerk.brownies.html;

import java.awt.Color;

import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.core.ByteTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.escape.StringEscapeTools;

public class CssTools {

	/**
	 * Converts a java.awt.Color instance to a CSS hex color string.
	 * 
	 */
	public static String toCssHex (Color color) {
		// Alpha of the Color is dropped, and each channel is padded to two hex digits.
		return ("#" + 
				StringUtils.leftPad(StringEscapeTools.toHex(color.getRed()), 2, '0') + 
				StringUtils.leftPad(StringEscapeTools.toHex(color.getGreen()), 2, '0') + 
				StringUtils.leftPad(StringEscapeTools.toHex(color.getBlue()), 2, '0'));
	}

	/**
	 * Converts a CSS hex color string to a java.awt.Color instance. The string must be a seven-character string 
	 * including the hash sign (e.g., "#FF0000" for red).
	 * 
	 */
	public static Color fromCssHex (String css) {
		// Only the seven-character "#rrggbb" form is accepted. Any parse failure ends in
		// IllegalArgumentException, but a null argument throws NullPointerException here first.
		if (css.length() == 7 && css.charAt(0) == '#') {
			try {
				// Converts the signed byte back to 0..255, so "ff" gives 255 and not -1.
				int r = ByteTools.byteToUbyte(StringEscapeTools.fromHex(css.substring(1, 3))[0]);
				int g = ByteTools.byteToUbyte(StringEscapeTools.fromHex(css.substring(3, 5))[0]);
				int b = ByteTools.byteToUbyte(StringEscapeTools.fromHex(css.substring(5, 7))[0]);
				return new Color(r, g, b);
			} catch (Exception e) {
			}
		}
		throw new IllegalArgumentException("Invalid color: " + css);
	}
}
