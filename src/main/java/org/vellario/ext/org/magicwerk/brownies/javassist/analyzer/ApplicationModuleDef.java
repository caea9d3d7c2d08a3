package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Base definition of a module belonging to an application.
 */
public abstract class ApplicationModuleDef extends BaseDef implements IApplicationModule {
	public static final String MODULE_CLASSIFIER_MAIN = "main";
	public static final String MODULE_CLASSIFIER_TEST = "test";
	
	ApplicationDef app;

	/** Module directory as it is reported at runtime (path structure representing package structure).*/
	String moduleDir; // Also returned by getTypedName

	/** Classifier for multiple jars representing the same module. */
	String classifier;

	FileInfo fileInfo;

	ApplicationModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(name);
		assert(app != null);
		assert(moduleDir != null);

		// moduleDir uses '/' separators only; a backslash fails the assertion.
		assert(moduleDir.indexOf('\\') == -1);
		this.app = app;
		this.moduleDir	= moduleDir;
	}

	public String getClassifier() {
		return classifier;
	}

	@Override
	public ApplicationDef getApplication() {
		return app;
	}

	@Override
	public String getTypedName() {
		return moduleDir;
	}

	@Override
	public FilePath getFullPath() {
		// An empty moduleDir yields null instead of a path.
		return !StringTools.isEmpty(moduleDir) ? FilePath.of(moduleDir) : null;
	}
	
	/**
	 * A module has no enclosing element other than its application, so parent and declaring are
	 * the same.
	 */
	@Override
	public BaseDef getParent() {
		return getApplication();
	}
	
	@Override
	public BaseDef getDeclaring() {
		return getApplication();
	}
	
	@Override
	public FileInfo getFileInfo() {
		return fileInfo;
	}
	
}
