package org.vellario.ext.org.magicwerk.brownies.core.files.filemodel;

import java.util.List;

/**
 * Directory of file system.
 * Allows to list content of directory.
 */
public interface IDirectory extends IEntry {
	/**
	 * Return list of entries in directory.
	 * 
	 * @return list of entries in directory
	 */
	public List<IEntry> list();
}
