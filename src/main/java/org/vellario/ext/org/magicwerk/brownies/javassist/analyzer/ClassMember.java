/*
 * Derives a class member's package and module from its declaring class, so implementers supply
 * only the declaring and implementing classes.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface ClassMember extends PackageMember {

	public ClassDef getDeclaringClass();
	
	public ClassDef getImplementingClass();
	
	@Override
	default PackageDef getDeclaringPackage() {
		return getDeclaringClass().getDeclaringPackage();
	}
	
	@Override
	default ModuleDef getDeclaringModule() {
		return getDeclaringClass().getDeclaringModule();
	}
	
}
