package org.vellario.ext.org.magicwerk.brownies.core.reflect;

import java.lang.reflect.Modifier;

/**
 * Access level of a class or member.
 */
public enum Access {
	/** public */
	PUBLIC,
	/** protected */
	PROTECTED,
	/** package private: no access modifier */
	PACKAGE,
	/** private */
	PRIVATE;

	/**
	 * Returns the access level of the modifiers as defined by {@link Modifier}.
	 */
	public static Access of(int modifiers) {
		// Valid modifiers hold at most one of public, protected and private; none of them means
		// package access.
		if (Modifier.isPublic(modifiers)) {
			return PUBLIC;
		} else if (Modifier.isProtected(modifiers)) {
			return PROTECTED;
		} else if (Modifier.isPrivate(modifiers)) {
			return PRIVATE;
		}
		return PACKAGE;
	}
}
