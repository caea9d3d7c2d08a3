/*
 * Gets a package member's module from its declaring package, which in turn yields the application.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface PackageMember extends ModuleMember {

	public PackageDef getDeclaringPackage();
	
	@Override
	default ModuleDef getDeclaringModule() {
		return getDeclaringPackage().getDeclaringModule();
	}
	
}
