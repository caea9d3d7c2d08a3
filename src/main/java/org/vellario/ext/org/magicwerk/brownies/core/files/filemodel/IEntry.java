package org.vellario.ext.org.magicwerk.brownies.core.files.filemodel;

import java.time.ZonedDateTime;

/**
 * Entry of file system (directory or file).
 */
public interface IEntry {
	/**
	 * Only these two kinds exist; FsSessionInfo.getEntry throws AssertionError for anything else.
	 */
	public static enum Type {
		DIRECTORY,
		FILE
	}

	/**
	 * Return session this file information belongs to.
	 * 
	 * @return session
	 */
	public ISession getSession();

	public Type getType();

	/**
	 * Return simple name of entry.
	 * 
	 * @return name of entry
	 */
	public String getName();

	/**
	 * Return full path of entry.
	 * 
	 * @return full path of entry
	 */
	public String getPath();

	/**
	 * FsSessionInfo calls this to force full loading of an entry.
	 */
	public ZonedDateTime getLastModifiedDate();

	/**
	 * Return parent of a file/directory.
	 * @return parent of this entry
	 */
	public IDirectory getParent();
}
