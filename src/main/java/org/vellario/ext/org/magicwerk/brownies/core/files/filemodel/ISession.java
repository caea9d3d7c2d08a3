package org.vellario.ext.org.magicwerk.brownies.core.files.filemodel;

/**
 * Session of working with a filesystem. 
 */
public interface ISession {
	/**
	 * Return root directory for this session.
	 * 
	 * @return root directory
	 */
	public IDirectory getRoot();

	/**
	 * Return type for entry with given path.
	 * 
	 * @param path entry's path
	 * @return whether path is for a directory or a file
	 */
	public IEntry.Type getType(String path);

	/**
	 * Return IEntry for entry with given path.
	 * 
	 * @param path entry's path
	 * @return entry for path
	 */
	public IEntry getEntry(String path);

	/**
	 * Return IDirectory for directory with given path.
	 * 
	 * @param path directory's path
	 * @return directory for path
	 */
	public IDirectory getDirectory(String path);

	/**
	 * Return IFile for file with given path.
	 * 
	 * @param path file's path
	 * @return file for path
	 */
	public IFile getFile(String path);
}
