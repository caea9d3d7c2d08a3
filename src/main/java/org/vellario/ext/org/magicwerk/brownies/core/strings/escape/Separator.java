package org.vellario.ext.org.magicwerk.brownies.core.strings.escape;

/**
 * Separator between the elements of a string list.
 */
public class Separator {

	/**
	 * Matched as a whole string, so it may have several characters.
	 */
	final String separator;

	/**
	 * Creates a separator.
	 */
	public Separator(String separator) {
		this.separator = separator;
	}

	/**
	 * Returns the separator string.
	 */
	public String getSeparator() {
		return separator;
	}
}
