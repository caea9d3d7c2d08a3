/*
 * Wraps a file of a session; its size is cached as the "size" property, while its content is never
 * cached and always comes from the underlying file.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo;

import java.io.InputStream;

import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IFile;

/**
 * Cached information about a file.
 */
public class FsFileInfo extends FsEntryInfo implements IFile {

	FsFileInfo(FsSessionInfo session, IFile file) {
		super(session, file);
	}

	@Override
	public Type getType() {
		return Type.FILE;
	}

	@Override
	public long getSize() {
		// Stays cached until the entry is reloaded as stale, which clears all properties.
		return (Long) load("size", () -> ((IFile) getIEntry()).getSize());
	}

	@Override
	public InputStream getContent() {
		return ((IFile) getIEntry()).getContent();
	}
}
