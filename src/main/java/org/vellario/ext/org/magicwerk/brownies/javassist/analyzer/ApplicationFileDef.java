/*
 * Holds one file of an application module, identified by a relative path whose last name element
 * becomes the object's name. The application is reached through the owning module. The qualified
 * name prefers the path from getFullPath and falls back to the relative path.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Represents a single <b>application file</b>.
 */
public abstract class ApplicationFileDef   extends BaseDef
	implements IApplicationModuleEntry {

	/** The module which contains the file */
	IApplicationModule module;
	/** Relative file path */
	String relativePath;
	/** File information */
	FileInfo fileInfo;

	//---- Basic ----

	ApplicationFileDef(IApplicationModule module, String relativePath) {
		super(FilePath.of(relativePath).getName());

		assert module != null;
		// The stored path must be relative, so getTypedName returns it as given and
		// getRelativePath can rebuild the same FilePath from the string.
		assert relativePath != null && FilePath.of(relativePath).getType() == FilePath.Type.RELATIVE;

		this.module = module;
		this.relativePath = relativePath;
	}

	@Override
	public ApplicationDef getApplication() {
		return this.module.getApplication();
	}

	@Override
	public IHasApplication getParent() {
		return this.module;
	}

	@Override
	public String getTypedName() {
		return this.relativePath;
	}

	@Override
	public String getQualifiedName() {
		// When getFullPath returns null, the relative path is used instead, so a qualified name
		// can still be produced.
		FilePath path = getFullPath();
		if (path==null)
			path = getRelativePath();
		return path.getPath();
	}

	//---- Queries ----

	@Override
	public IApplicationModule getModule() {
		return this.module;
	}

	@Override
	public FilePath getRelativePath() {
		return FilePath.of(this.relativePath);
	}

	@Override
	public FileInfo getFileInfo() {
		return this.fileInfo;
	}

}
