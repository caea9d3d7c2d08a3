package org.vellario.ext.org.magicwerk.brownies.core;

import org.vellario.ext.org.magicwerk.brownies.core.strings.StringFormatter;

/**
 * Tool methods to check conditions. A failed check throws an IllegalArgumentException, a failed null check a
 * NullPointerException. Messages may contain "{}" placeholders as described in {@link StringFormatter}.
 */
public class CheckTools {

	/**
	 * Fails if the condition is false.
	 */
	public static void check(boolean cond) {
		if (!cond) {
			throw new IllegalArgumentException("Check failed");
		}
	}

	/**
	 * Fails with the formatted message if the condition is false.
	 */
	public static void check(boolean cond, String msg, Object... args) {
		if (!cond) {
			// The message is formatted only when the check fails.
			throw error(msg, args);
		}
	}

	/**
	 * Fails if the value is null.
	 *
	 * @return the value
	 */
	public static <T> T checkNonNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

	/**
	 * Fails if the value is null. The text is the name of the value (giving "name must not be null") or, if it
	 * contains a space, the whole message.
	 *
	 * @return the value
	 */
	public static <T> T checkNonNull(T value, String text) {
		if (value == null) {
			// E.g. "id" gives "id must not be null", while "id is missing" is used as is.
			throw new NullPointerException(text.contains(" ") ? text : text + " must not be null");
		}
		return value;
	}

	/**
	 * Throws an error. The return type allows callers to write "throw CheckTools.error()".
	 */
	public static RuntimeException error() {
		// Always throws, so the declared return value is never produced.
		throw new IllegalArgumentException("Error");
	}

	/**
	 * Throws an error with the formatted message. The return type allows callers to write "throw CheckTools.error(...)".
	 */
	public static RuntimeException error(String msg, Object... args) {
		throw new IllegalArgumentException(StringFormatter.format(msg, args));
	}

	/**
	 * Predicates over several values.
	 */
	public static class MultiPredicate {

		/**
		 * How many of the values must match.
		 */
		public enum Mode {
			/** At most one value must match */
			ONE_OR_NONE
		}
	}

	/**
	 * Checks how many of several values are not null.
	 */
	public static class CheckNull {

		private final MultiPredicate.Mode mode;

		CheckNull(MultiPredicate.Mode mode) {
			this.mode = mode;
		}

		/**
		 * Creates a check which counts the values which are not null, as the mode says.
		 */
		public static CheckNull checkForNotNull(MultiPredicate.Mode mode) {
			return new CheckNull(mode);
		}

		/**
		 * Fails if the number of values which are not null does not fit the mode.
		 */
		public void check(Object... values) {
			// An empty call passes with a count of 0.
			int num = 0;
			for (Object value : values) {
				if (value != null) {
					num++;
				}
			}
			// Passes only if at most one value is not null; the mode is shown in the message.
			CheckTools.check(num <= 1, "Expected {} of the values to be not null, found {}", mode, num);
		}
	}
}
