package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Represents a <b>library</b> used by an application.
 */
public class LibraryDef extends BaseDef {

	ApplicationDef app;

	LibraryDef(ApplicationDef app, String name) {
		super(name);
		this.app = app;
	}

	@Override
	public ApplicationDef getApplication() {
		return app;
	}

	@Override
	public String getTypeName() {
		return "library";
	}

	@Override
	public BaseDef getParent() {
		return app;
	}
}
