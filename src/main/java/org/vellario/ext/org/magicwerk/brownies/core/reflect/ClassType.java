package org.vellario.ext.org.magicwerk.brownies.core.reflect;

/**
 * Kind of a class.
 */
public enum ClassType {
	/** Class (not interface, enum or annotation) */
	CLASS,
	/** Interface (not annotation) */
	INTERFACE,
	/** Enum */
	ENUM,
	/** Annotation type */
	ANNOTATION,
	/** Primitive type or void */
	PRIMITVE,
	/** Array class */
	ARRAY
}
