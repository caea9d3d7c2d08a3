package org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IDirectory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IEntry;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IFile;

/**
 * Cached information about a directory. Its entries are known as far as they have been looked up, and all of them
 * once the directory has been listed.
 */
public class FsDirectoryInfo extends FsEntryInfo implements IDirectory {

	/**
	 * A TreeMap keeps the entries sorted by name, and lets getEntry find entries added one at a
	 * time.
	 */
	Map<String, FsEntryInfo> entries = new TreeMap<>();

	FsDirectoryInfo(FsSessionInfo session, IDirectory dir) {
		super(session, dir);
	}

	FsDirectoryInfo(FsSessionInfo session, String path) {
		super(session, path);
	}

	@Override
	public Type getType() {
		return Type.DIRECTORY;
	}

	/**
	 * Returns the directory of the underlying session.
	 */
	public IDirectory getIDirectory() {
		return (IDirectory) getIEntry();
	}

	/**
	 * Returns the entries (of type FsEntryInfo) sorted by name. The list is loaded again if it is stale.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<IEntry> list() {
		// Cached under the property "entries", so the directory is listed again only after
		// setEntry has cleared the properties.
		return (List<IEntry>) load("entries", this::doList);
	}

	List<IEntry> doList() {
		Map<String, FsEntryInfo> newEntries = new TreeMap<>();
		int numFiles = 0;
		for (IEntry e : getIDirectory().list()) {
			// An existing info is reused while its type is unchanged, so the properties cached on
			// it survive a new listing.
			FsEntryInfo info = entries.get(e.getName());
			if (info == null || info.getType() != e.getType()) {
				info = (e.getType() == Type.DIRECTORY) ? session.getDirectory((IDirectory) e) : new FsFileInfo(session, (IFile) e);
			}
			newEntries.put(e.getName(), info);
			if (e.getType() == Type.FILE) {
				numFiles++;
			}
		}
		// Replaced, not merged, so entries gone from the listing are dropped.
		entries = newEntries;
		setValue("numEntries", newEntries.size());
		setValue("numFiles", numFiles);
		// Every entry that is not a file counts as a directory.
		setValue("numDirs", newEntries.size() - numFiles);
		return new ArrayList<>(newEntries.values());
	}

	/**
	 * Returns the entry with the name, listing the directory if it is not known yet. Fails if there is no such entry.
	 */
	public FsEntryInfo getEntry(String name) {
		FsEntryInfo info = entries.get(name);
		if (info == null) {
			// Only an unknown name triggers a listing; a known one is returned without checking
			// whether it is stale.
			list();
			info = entries.get(name);
			CheckTools.check(info != null, "No entry {} in {}", name, path);
		}
		return info;
	}

	void addEntry(FsEntryInfo info) {
		// Added without a listing; a later list() keeps this info if an entry with the same name
		// and type is still there.
		entries.put(info.getName(), info);
	}
}
