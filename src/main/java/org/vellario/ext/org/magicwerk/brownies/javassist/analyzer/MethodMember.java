/*
 * Resolves a method member's declaring and implementing classes through its declaring method, so
 * its package and module follow from that class.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface MethodMember extends ClassMember {

	public MethodDef getDeclaringMethod();
	
	@Override
	default ClassDef getDeclaringClass() {
		return getDeclaringMethod().getDeclaringClass();
	}

	@Override
	default ClassDef getImplementingClass() {
		return getDeclaringMethod().getImplementingClass();
	}
	
}
