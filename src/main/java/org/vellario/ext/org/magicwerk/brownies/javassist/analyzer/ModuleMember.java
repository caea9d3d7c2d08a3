/*
 * Gets a module member's application from its declaring module.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public interface ModuleMember extends ApplicationMember {

	public ModuleDef getDeclaringModule();
	
	@Override
	default ApplicationDef getApplication() {
		return getDeclaringModule().getApplication();
	}
	
}
