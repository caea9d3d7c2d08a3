/*
 * Models one resource file of a resource module, identified by its path relative to that module.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>resource</b> file of a resource module.
 */
public class ResourceDef extends ApplicationFileDef {

	ResourceDef(ResourceModuleDef module, String relativePath) {
		super(module, relativePath);
	}

	@Override
	public String getTypeName() {
		return "resource";
	}

	@Override
	public ResourceModuleDef getModule() {
		// The cast relies on the constructor, which accepts only a ResourceModuleDef.
		return (ResourceModuleDef) module;
	}
}
