package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * A reference of a class to another class. References are equal if their classes are.
 */
public class AccessClass {

	/** Class referencing */
	ClassDef accessingClass;
	/** Class referenced */
	ClassDef accessedClass;

	/**
	 * Creates a reference of the class to the other class.
	 */
	public AccessClass(ClassDef accessingClass, ClassDef accessedClass) {
		this.accessingClass = accessingClass;
		this.accessedClass = accessedClass;
	}

	/**
	 * Returns the class referencing.
	 */
	public ClassDef getAccessingClass() {
		return accessingClass;
	}

	/**
	 * Returns the class referenced.
	 */
	public ClassDef getAccessedClass() {
		return accessedClass;
	}

	@Override
	public boolean equals(Object obj) {
		// Two references are equal when both the accessing and the accessed class are equal, so a
		// set keeps one reference per pair of classes.
		return ObjectHelper.implEquals(this, obj, AccessClass::getAccessingClass, AccessClass::getAccessedClass);
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal references always have equal hash codes.
		return ObjectHelper.implHashCode(this, AccessClass::getAccessingClass, AccessClass::getAccessedClass);
	}

	@Override
	public String toString() {
		return accessingClass + " -> " + accessedClass;
	}
}
