package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Receives the parts of a formatted text in order: constant text and parameters to be printed.
 */
public interface IStringPrinter {

	/**
	 * Prints constant text.
	 */
	void printConst(String text);

	/**
	 * Prints the parameter with the name or key.
	 */
	void printParam(Object param);
}
