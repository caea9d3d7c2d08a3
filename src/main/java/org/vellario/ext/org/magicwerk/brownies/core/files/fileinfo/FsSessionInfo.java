package org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.PathTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IDirectory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IEntry;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IFile;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.ISession;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryPropertiesFactory;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryProperty;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryPropertyFactory;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.IEntryPropertyFactory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filesystem.FsSession;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Filesystem session with cached file information.
 * When a directory has to be loaded, first the cache is looked up.
 * <ul>
 * <li>If the cache contains it, it is used</li>
 * <li>If the cache does not contain it, the session responsible for the path is used
 * for loading and the result is stored in the cache</li>
 * </ul>
 */
public class FsSessionInfo implements ISession, IEntryPropertyFactory {
	private static Logger LOG = LoggerFactory.getLogger(FsSessionInfo.class);

	/** List of root directories. */
	private Key1List<FsDirectoryInfo, String> roots = new Key1List.Builder<FsDirectoryInfo, String>().withKey1Sort(true).withKey1Map(
			new Function<FsDirectoryInfo, String>() {
				@Override
				public String apply(FsDirectoryInfo di) {
					return di.getPath();
				}
			}).build();

	/** Cache of loaded directories. */
	private TreeMap<String, FsDirectoryInfo> cache = new TreeMap<String, FsDirectoryInfo>();

	/** 
	 * Age in ms of content in cache.
	 * When content is older the update should be done.
	 */
	private long staleAge;

	/** Mapping from source property names to factory. */
	private TreeMap<String, IEntryPropertyFactory> propDescs = new TreeMap<String, IEntryPropertyFactory>();

	// List of entries with property "data"
	private ArrayList<FsFileInfo> dataProperties;

	/**
	 * Names must be unique across all registered factories, including the built-in names the
	 * constructor maps to this session. The duplicate check is done by put itself, so when the
	 * exception is thrown the new factory has already replaced the old mapping. For a properties
	 * factory, names before the duplicate also stay registered.
	 */
	public void addPropertyFactory(IEntryPropertyFactory factory) {
		if (factory instanceof EntryPropertyFactory) {
			EntryPropertyFactory f = (EntryPropertyFactory) factory;
			if (propDescs.put(f.getName(), f) != null)
				throw new IllegalArgumentException("There is already a property with name: " + f.getName());
		} else
			if (factory instanceof EntryPropertiesFactory) {
				EntryPropertiesFactory f = (EntryPropertiesFactory) factory;
				String[] names = f.getNames();
				for (String name : names) {
					if (propDescs.put(name, f) != null)
						throw new IllegalArgumentException("There is already a property with name: " + name);
				}
			} else {
				// Only these two factory kinds can be registered; any other implementation fails
				// here.
				throw new AssertionError();
			}
	}

	/**
	 * Start of session.
	 * Used to initialize variables for session.
	 * This method must be called when session is used.
	 */
	public void start() {
		// Calls to start and end must alternate; a non-null list marks an active session.
		if (dataProperties != null)
			throw new IllegalArgumentException("Method end() was not called");
		dataProperties = new ArrayList<FsFileInfo>();
	}

	/**
	 * End of session.
	 * Used to clean up variables for session.
	 * This method must be called when session is not used anymore.
	 */
	public void end() {
		if (dataProperties == null)
			throw new IllegalArgumentException("Method start() was not called");
		// The field is cleared before the loop, so any onPropertySet call made while the values
		// are reset records nothing.
		ArrayList<FsFileInfo> dataFiles = dataProperties;
		dataProperties = null;

		for (FsFileInfo file : dataFiles) {
			LOG.debug("Removing data for {}", file.getPath());
			// Releases the "data" value held by each file recorded during the session.
			file.setValue("data", null);
		}
	}

	public IEntryPropertyFactory getPropertyFactory(String name) {
		IEntryPropertyFactory factory = propDescs.get(name);
		// Returns null while the same factory is still being applied further up the call chain.
		// This stops a property from recursively triggering its own evaluation.
		if (stack.contains(factory))
			return null;

		return factory;
	}

	/**
	 * Only "data" values set during an active session are tracked. The cast assumes "data" is only
	 * set on files.
	 */
	void onPropertySet(FsEntryInfo entry, EntryProperty prop) {
		if (dataProperties != null) {
			if (prop.getName().equals("data")) {
				dataProperties.add((FsFileInfo) entry);
			}
		}
	}

	private LinkedList<IEntryPropertyFactory> stack;

	void apply(IEntryPropertyFactory factory, FsEntryInfo entryInfo, String propName) {
		// The factory is pushed first so getPropertyFactory sees it as in progress. The finally
		// block pops it even when evaluation throws.
		stack.addLast(factory);

		try {
			// Check for "hidden" properties outside of property descriptions
			// i.e. properties which are only accessed during other properties initialization
			if (factory instanceof FsSessionInfo) {
				if (propName.equals("dateModified")) {
					// Force full init of file
					entryInfo.getLastModifiedDate();
				} else
					if ((entryInfo.getType() == IEntry.Type.DIRECTORY) && ObjectTools.isOneOf(propName, "entries", "numEntries",
							"numFiles", "numDirs")) {
						((FsDirectoryInfo) entryInfo).list();
					} else
						if (entryInfo.getType() == IEntry.Type.FILE) {
							((FsFileInfo) entryInfo).getSize();
						}
			} else
				if (factory instanceof EntryPropertyFactory) {
					EntryPropertyFactory f = (EntryPropertyFactory) factory;
					Object value = f.eval(entryInfo);
					// The value is stored as one property named after the factory.
					EntryProperty prop = new EntryProperty(f.getName(), value);
					entryInfo.setProperty(prop);
				} else
					if (factory instanceof EntryPropertiesFactory) {
						EntryPropertiesFactory f = (EntryPropertiesFactory) factory;
						// No property is set here; the factory receives the entry itself.
						f.eval(entryInfo);
					} else {
						throw new AssertionError();
					}
		} finally {
			stack.removeLast();
		}
	}

	/**
	 * Return list of property names supported by this session.
	 * 
	 * @return list of supported property names
	 */
	public List<String> getPropertyNames() {
		// A copy, so callers cannot change the registrations; names come in sorted order.
		ArrayList<String> props = new ArrayList<String>();
		props.addAll(propDescs.keySet());
		return props;
	}

	/**
	 * Constructor.
	 */
	public FsSessionInfo() {
		// Built-in names map to this session, so apply handles them in its own branch.
		for (String name : EntryProperty.getPropertyDescNames()) {
			propDescs.put(name, this);
		}
		dataProperties = null;

		stack = new LinkedList<IEntryPropertyFactory>();

		// Default -1 means cached data is never considered stale.
		this.setStaleAge(-1);
	}

	/**
	 * Returns the age in ms for the cached data.
	 * When data is older than this age, a reload is done.
	 *  
	 * @return age of cached data in ms.
	 * 		  -1: data's age of cache is assumed to be always OK,
	 *             data will not be reloaded
	 *         0: data's age of cache is assumed to be never OK,
	 *             data will always be reloaded
	 */
	public long getStaleAge() {
		return staleAge;
	}

	/**
	 * Return whether data with given timestamp is still OK or would need a reload.
	 *  
	 * @param time timestamp of data in ms
	 * @return whether data is "stale", i.e. outdated and needs a reload
	 */
	public boolean isStale(long time) {
		if (staleAge == -1)
			return false;
		else
			if (staleAge == 0) {
				return true;
			}
		// Example: with staleAge 5000 and data loaded 10000 ms ago, the age 10000 > 5000 makes it
		// stale. An age equal to staleAge is not stale.
		long now = System.currentTimeMillis();
		long age = now - time;
		return (age > staleAge);
	}

	/**
	 * Set maximum age of cached data in ms.
	 * When data is older than this age, a reload is done.
	 * 
	 * @param staleAge age of cached data in ms; -1: always OK, i.e. infinity: never reloaded; 0: always stale, i.e. always reloaded
	 */
	public void setStaleAge(long staleAge) {
		if (staleAge < -1)
			throw new IllegalArgumentException("maxAge must be >= -1: " + staleAge);
		this.staleAge = staleAge;
	}

	/**
	 * Add new root directory to session.
	 * 
	 * @param root root directory
	 */
	public void addRoot(IDirectory root) {
		// The root list and the cache hold separate FsDirectoryInfo objects for the same
		// directory. getDirectory also caches any missing parents.
		roots.add(new FsDirectoryInfo(this, root));
		getDirectory(root);
	}

	/**
	 * Return list of root directories.
	 * 
	 * @return list of root directories.
	 */
	public List<FsDirectoryInfo> getRoots() {
		// The live list is returned, so changes by callers affect the roots.
		return roots;
	}

	/**
	 * Return session responsible for given path.
	 * @param path path
	 * @return session for given path or null if none is found
	 */
	ISession getSession(String path) {
		// For a local path, the first root backed by an FsSession is used, whatever its prefix.
		if (PathTools.isLocalPath(path)) {
			for (FsDirectoryInfo root : roots) {
				ISession session = root.getIEntry().getSession();
				if (session instanceof FsSession) {
					return session;
				}
			}
		}

		// Otherwise the first root whose session root path is a string prefix is used. With a
		// plain prefix, "/a" also matches "/ab".
		for (FsDirectoryInfo root : roots) {
			IDirectory rootDir = root.getIDirectory().getSession().getRoot();
			if (path.startsWith(rootDir.getPath())) {
				return rootDir.getSession();
			}
		}
		return null;
	}

	/**
	 * Return information for directory with given directory.
	 * 
	 * @param dir directory 
	 * @return FsDirectoryInfo for directory
	 */
	public FsDirectoryInfo getDirectory(IDirectory dir) {
		String path = dir.getPath();
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo == null) {
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
		}
		return dirInfo;
	}

	@Override
	public IEntry.Type getType(String path) {
		// Only directories are cached, so a hit always means a directory.
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo != null)
			return IEntry.Type.DIRECTORY;

		ISession session = getSession(path);
		if (session == null)
			return null;
		return session.getType(path);
	}

	@Override
	public IDirectory getRoot() {
		// There is no single root; this session spans several roots.
		return null;
	}

	@Override
	public FsDirectoryInfo getDirectory(String path) {
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo == null) {
			ISession session = getSession(path);
			if (session == null)
				throw new IllegalArgumentException("No root found for " + path);
			IDirectory dir = session.getDirectory(path);
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
		}
		return dirInfo;
	}

	@Override
	public FsEntryInfo getEntry(String path) {
		// The path is first tried as a cached directory, then as an entry of its cached parent.
		// Only file entries found in the parent are returned from there.
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo != null)
			return dirInfo;

		String dir = PathTools.getDir(path);

		dirInfo = getFromCache(dir);
		if (dirInfo != null) {
			String name = PathTools.getName(path);
			FsEntryInfo entryInfo = dirInfo.getEntry(name);
			if (entryInfo.getType() == IEntry.Type.FILE)
				return entryInfo;
		}
		ISession session = getSession(path);
		if (session == null)
			throw new IllegalArgumentException("No root found for " + path);
		IEntry entry = session.getEntry(path);
		switch (entry.getType()) {
		case DIRECTORY:
			dirInfo = new FsDirectoryInfo(this, (IDirectory) entry);
			putInCacheRec(dirInfo);
			return dirInfo;
		case FILE:
			// putInCacheRec stores the new parent under dir even if one was already cached.
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
			FsFileInfo fileInfo = new FsFileInfo(this, (IFile) entry);
			dirInfo.addEntry(fileInfo);
			return fileInfo;
		default:
			throw new AssertionError();
		}
	}

	@Override
	public FsFileInfo getFile(String path) {
		String dir = PathTools.getDir(path);

		FsDirectoryInfo dirInfo = getFromCache(dir);
		if (dirInfo != null) {
			String name = PathTools.getName(path);
			FsEntryInfo entryInfo = dirInfo.getEntry(name);
			if (entryInfo.getType() == IEntry.Type.FILE)
				return (FsFileInfo) entryInfo;
		}
		ISession session = getSession(path);
		if (session == null)
			throw new IllegalArgumentException("No root found for " + path);
		IFile file = session.getFile(path);
		dirInfo = new FsDirectoryInfo(this, dir);
		putInCacheRec(dirInfo);
		FsFileInfo fileInfo = new FsFileInfo(this, file);
		dirInfo.addEntry(fileInfo);
		return fileInfo;
	}

	/**
	 * Get information for directory from cache.
	 * 
	 * @param path path to directory
	 * @return FsDirectoryInfo from cache for path or null if not present
	 */
	FsDirectoryInfo getFromCache(String path) {
		FsDirectoryInfo dirInfo = cache.get(path);
		if (dirInfo == null) {
			LOG.debug("Directory " + path + " not found in cache");
		}
		return dirInfo;
	}

	/**
	 * Put given directory into cache.
	 * 
	 * @param dirInfo directory to be put in cache
	 */
	void putInCache(FsDirectoryInfo dirInfo) {
		String path = dirInfo.getPath();
		cache.put(path, dirInfo);
		LOG.debug("Directory " + path + " put in cache");
	}

	/**
	 * Put given directory into cache, including all parent directories until root.
	 * 
	 * @param dirInfo directory to be put in cache
	 */
	void putInCacheRec(FsDirectoryInfo dirInfo) {
		// Walks upward, caching each level until a cached ancestor or the top is reached. Example:
		// caching /a/b/c with only /a cached puts /a/b/c, creates /a/b holding c, puts it, and
		// attaches it to /a.
		boolean found = false;
		while (!found) {
			putInCache(dirInfo);
			IDirectory dir = dirInfo.getIDirectory();
			IDirectory parent = dir.getParent();
			if (parent == null)
				break;
			String parentPath = parent.getPath();
			FsDirectoryInfo parentDirInfo = cache.get(parentPath);
			if (parentDirInfo != null) {
				parentDirInfo.addEntry(dirInfo);
				break;
			}
			parentDirInfo = new FsDirectoryInfo(this, parentPath);
			parentDirInfo.addEntry(dirInfo);
			dirInfo = parentDirInfo;
		}
	}

	/**
	 * Remove data from cache.
	 * 
	 * @param path path to directory
	 */
	public void remove(String path) {
		// Only this path is removed; cached subdirectories remain, and the parent still holds the
		// entry.
		cache.remove(path);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, FsDirectoryInfo> entry : cache.entrySet()) {
			// Lists only cached directories, in sorted path order.
			buf.append(entry.getKey() + " [DIR]\n");
		}
		return buf.toString();
	}
}
