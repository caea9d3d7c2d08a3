package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Base of all definitions of an analyzed application. Definitions are equal only if they are the same object.
 */
public abstract class BaseDef implements IHasApplication {

	/** Name of the definition */
	String name;

	BaseDef(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the loader of the application.
	 */
	public ApplicationLoader getApplicationLoader() {
		return getApplication().getApplicationLoader();
	}

	/**
	 * Returns the loader of the sources of the application.
	 */
	public ApplicationSourceLoader getApplicationSourceLoader() {
		return getApplication().getApplicationSourceLoader();
	}

	/**
	 * Drops data which is derived from the application and cached.
	 */
	void release() {
	}

	@Override
	public String toString() {
		// Gives the kind followed by the qualified name. Equality is not overridden, so two
		// definitions with the same name stay different.
		return getTypeName() + " " + getQualifiedName();
	}
}
