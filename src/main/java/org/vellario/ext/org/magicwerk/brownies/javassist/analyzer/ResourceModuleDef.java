package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>resource module</b>: a directory or archive of the class path holding resources.
 */
public class ResourceModuleDef extends ApplicationModuleDef {

	ResourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		// Differs from "module" and "sourceModule", so the three module kinds can be told apart.
		return "resourceModule";
	}
}
