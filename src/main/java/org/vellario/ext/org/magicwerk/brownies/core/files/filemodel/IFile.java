package org.vellario.ext.org.magicwerk.brownies.core.files.filemodel;

import java.io.InputStream;

/**
 * File.
 * Allows to read file's content.
 */
public interface IFile extends IEntry {
	/**
	 * Return size of file.
	 * @return size of file
	 */
	public long getSize();

	/**
	 * The content is read as a byte stream; getSize gives its length.
	 */
	public InputStream getContent();
}
