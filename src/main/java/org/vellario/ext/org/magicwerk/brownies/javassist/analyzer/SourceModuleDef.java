package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>source module</b>: a directory holding Java sources.
 */
public class SourceModuleDef extends ApplicationModuleDef {

	SourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		// Differs from "module" and "resourceModule" of the other module kinds.
		return "sourceModule";
	}
}
