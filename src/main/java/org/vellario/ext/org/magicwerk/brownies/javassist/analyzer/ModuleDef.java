package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>module</b> holding classes: a directory or archive of the class path, found by its
 * module directory. The default module with the empty directory holds the classes which are only referenced.
 */
public class ModuleDef extends ApplicationModuleDef {

	ModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "module";
	}

	/**
	 * Returns true for the default module.
	 */
	public boolean isDefaultModule() {
		// Any module created with an empty directory counts as the default module, whatever its
		// name.
		return moduleDir.isEmpty();
	}
}
