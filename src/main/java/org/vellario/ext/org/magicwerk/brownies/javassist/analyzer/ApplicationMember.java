/*
 * Declares a member of an analyzed application with its parent, type name and several name forms
 * whose defaults fall back to simpler ones.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface ApplicationMember {
	
	ApplicationDef getApplication();
	
	ApplicationMember getParent();
	
	default ApplicationMember getDeclaring() {
		return getParent();
	}

	String getTypeName();
	
	String getName();
	
	default String getSimpleName() {
		return getName();
	}
	
	default String getTypedName() {
		return getName();
	}
	
	default String getSimpleTypedName() {
		return getTypedName();
	}
	
	/**
	 * Unless overridden, qualified names reduce to the typed name, which reduces to getName.
	 */
	default String getQualifiedName() {
		return getTypedName();
	}
	
	default String getQualifiedSimpleName() {
		return getQualifiedName();
	}
	
}
