package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>library</b> used by an application.
 */
public abstract class LibraryDef extends BaseDef {

	/**
	 * The constructor is package-private, so libraries can only be defined within this package.
	 */
	LibraryDef(String name) {
		super(name);
	}
}
