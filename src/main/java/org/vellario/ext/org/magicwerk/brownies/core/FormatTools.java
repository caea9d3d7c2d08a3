/*
 * Declares an empty tool class with no fields or methods.
 */
package org.vellario.ext.org.magicwerk.brownies.core;

public class FormatTools {

}
