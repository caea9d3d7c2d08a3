package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Formats messages with placeholders: each "{}" is replaced by the next argument, "{{" gives a literal "{".
 */
public class StringFormatter {

	/**
	 * Formats the message, e.g. format("{} of {}", 1, 2) gives "1 of 2".
	 * Placeholders without argument are kept as they are.
	 */
	public static String format(String msg, Object... args) {
		// 16 extra characters leave room for the arguments before the buffer grows.
		StringBuilder buf = new StringBuilder(msg.length() + 16);
		int arg = 0;
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			// A '{' at the last position is kept literally.
			if (c == '{' && i + 1 < msg.length()) {
				char next = msg.charAt(i + 1);
				if (next == '{') {
					buf.append('{');
					i++;
					continue;
				} else if (next == '}' && args != null && arg < args.length) {
					buf.append(args[arg++]);
					i++;
					continue;
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
