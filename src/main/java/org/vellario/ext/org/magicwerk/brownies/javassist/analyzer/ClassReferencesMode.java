package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.EnumSet;

/**
 * Kinds of references from a class, field or method to other classes.
 */
public enum ClassReferencesMode {
	/** Types of the interface: superclass, interfaces, field type, parameter, return and exception types */
	Interface,
	/** Types of the interface including the classes named by generic signatures */
	GenericInterface,
	/** Types of annotations and classes given as annotation values */
	Annotations,
	/** Classes used by the implementation of methods */
	Implementation;

	/**
	 * Returns a set of all modes.
	 */
	public static EnumSet<ClassReferencesMode> all() {
		// EnumSet.allOf builds a new set on each call, so callers may remove modes without
		// affecting others.
		return EnumSet.allOf(ClassReferencesMode.class);
	}
}
