package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.fs.FsDriver;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.SystemTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ThreadTools;
import org.vellario.ext.org.magicwerk.brownies.core.context.Context;
import org.vellario.ext.org.magicwerk.brownies.core.context.ProgressMonitor;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FilesException;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.InterruptException;
import org.vellario.ext.org.magicwerk.brownies.core.function.Consumers;
import org.vellario.ext.org.magicwerk.brownies.core.function.Functions;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.print.StringRecordPrinter;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * FileLister allows to recursively list files and directories.<br>
 * <br>
 * The resulting file list can be filtered in various ways to select the entries of interest.
 * For even more filtering, the enter and add filters can be specified.<br>
 * <br>
 * The following methods are available.
 * <ul>
 * <li>{@link #listFilePaths} to get a list of file paths.</li>
 * <li>{@link #listFileInfos} to get a list of file info.</li>
 * <li>{@link #listNames} to get a list of file names.</li>
 * <li>{@link #listPaths} to get a list of file paths as strings.</li>
 * <li>{@link #listTree} to get a tree of file info.</li>
 * </ul>
 * The following filter methods are available:<br>
 * <ul>
 * <li>{@link #setRecursive} defines whether sub directories are entered.</li>
 * <li>{@link #setMaxLevel} limits the maximum directory level to be entered.</li>
 * <li>{@link #setIgnoreExistError} avoids to throw an exception if the given directory
 * does not exist or is a file.</li>
 * <li>{@link #setAddMode} sets which kind of entries are added</li>
 * <li>{@link #setFilesOnly} lists files only</li>
 * <li>{@link #setDirsOnly} lists directories only.</li>
 * <li>{@link #setAddFilter} sets the add filter which is applied on all added files and
 * directories.</li>
 * <li>{@link #setEnterFilter} sets the enter filter which is applied on all directories. Only
 * if the enter filter matches, recursive listing is done on the respective directory</li>
 * </ul>
 */
public class FileLister {


	/**
	 * Deleting lister: it walks recursively and deletes each entry in endFile or endDir, so the
	 * contents of a directory are deleted before the directory itself.
	 */
	static public class FileListerDelete {
		FileListerDeleteImpl impl = new FileListerDeleteImpl();

		public FileListerDelete(DeleteFile deleteFile) {
			impl.deleteFile = deleteFile;

			// Set defaults specifically suited for deleting
			impl.setRecursive(true);
			impl.setUseParallel(true);
			impl.readAllFileAttr = false; // Speed up
		}

		public FileListerDelete setDir(FilePath dir) {
			impl.setDir(dir);
			return this;
		}

		/**
		 * A second call on the same instance does nothing, because doList reuses the existing
		 * state.
		 */
		public void delete() {
			impl.init();
			impl.doList();
		}
	}

	static class FileListerDeleteImpl extends FileLister {
		DeleteFile deleteFile;

		@Override
		void endDir(FileInfo fi) {
			LOG.debug("endDir {}", fi);
			delete(fi);
		}

		@Override
		void endFile(FileInfo fi) {
			// Called only for files that passed the add filter.
			LOG.debug("endFile {}", fi);
			delete(fi);
		}

		void delete(FileInfo fi) {
			LOG.debug("delete {}", fi);
			TFile file = FileTools.newTFile(fi.getFilePath());
			deleteFile.deleteFile(file);
			LOG.debug("delete {} done", fi);
		}
	}

	public enum AddMode {
		ALL,
		FILES_ONLY,
		DIRS_ONLY
	};

	static class ListerState {
		IList<FileInfo> files = GapList.<FileInfo> create();

		/** Walk level (directory level relative from root). */
		int level;
		/** Number of directories visited. */
		int dirTotal;
		/** Number of entered directories. */
		int dirEntered;
		/** Number of directories add to result. */
		int dirAdded;
		/** Number of files visited. */
		int fileTotal;
		/** Number of files add to result. */
		int fileAdded;

		/**
		 * A fork starts one level deeper with empty counters and entries; join adds them back into
		 * the parent.
		 */
		ListerState fork() {
			ListerState state = new ListerState();
			state.level = this.level + 1;
			return state;
		}

		synchronized void join(ListerState that) {
			this.files.addAll(that.files);
			this.dirTotal += that.dirTotal;
			this.dirEntered += that.dirEntered;
			this.dirAdded += that.dirAdded;
			this.fileTotal += that.fileTotal;
			this.fileAdded += that.fileAdded;
		}

		@Override
		public String toString() {
			StringRecordPrinter buf = new StringRecordPrinter();
			buf.add("added", files.size());
			buf.add("addedFiles", fileAdded);
			buf.add("addedDirs", dirAdded);
			buf.add("visitedFiles", fileTotal);
			buf.add("visitedDirs", dirTotal);
			buf.add("enteredDirs", dirEntered);
			return buf.toString();
		}
	}


	/** Logger for this class. */
	static final Logger LOG = LoggerFactory.getLogger(FileLister.class);
	static final Context CTX = Context.get();

	/**
	 * Shared by all listers and never shut down here.
	 */
	static final ForkJoinPool POOL = new ForkJoinPool();

	/** Root directory. This is used to determine the directory to list files in. */
	FilePath dir;
	/** File set to add files from. This can be
	 * (a) a file to add only this single file
	 * (b) a directory to add all the contents of this directory (no recursion)
	 * (c) contained with parent directories or patterns to restrict below directories */
	String fileSet;

	/** Enter filter. Entered files/directories are read or not. */
	Predicate<FileInfo> enterFilter = null;
	/** Add filter. Added files/directories are included in the result or not. */
	Predicate<FileInfo> addFilter = null;
	/** TRUE to recursively enter directories. */
	boolean recursive;
	/** Add mode. */
	AddMode addMode = AddMode.ALL;

	/** Maximum level processed (1 = only directory). */
	int maxLevel = -1;
	/** TRUE to sort added files. */
	boolean sortFiles = true;
	/** TRUE to use multiple threads to walk the file tree. */
	boolean useParallel = true;
	/** Parallel thread limit for high load. Allow to throttle down parallelism. */
	int parallelThreadLimit = 2 * SystemTools.getNumAvailableProcessors();
	/** TRUE to ignore errors if no such directory exists. */
	boolean ignoreExistError;
	/** File type provider. If set, read file using the FileType as returned by function. */
	Function<FileInfo, TextData.Type> fileTypeProvider = Functions.ConstFunction.of(null);
	/** File handler. If set, each listed file is also handed to this handler. */
	Consumer<FileInfo> fileHandler = Consumers.ignore();
	/** Use monitor to allow progress tracking by user. */
	boolean useMonitor = true;

	/** TRUE to read all file attributes, false to avoid reading expensive attributes. */
	boolean readAllFileAttr = false;
	/** Predicate to stop directory walking. */
	Predicate<ListerState> donePredicate = Predicates.deny();
	/** TRUE to treat archives as directories. */
	boolean archiveAsDir;
	/** File archive manager to be used. */
	Function<FilePath, FsDriver> fileArchiveManager = FileArchiveManager.getDefault();

	boolean supportInterrupt = true;

	/** File system to be used to access files. If not set, File is used. */
	FileSystem fileSystem;

	//---- Internal state

	/** TRUE to read file attributes and file content. */
	boolean readFileInfo;
	/** Current list state. */
	ListerState state;
	/** Directory to list files under. Normally this is the same as dir. But it differs if
	 * the file set specifies a glob pattern. */
	FilePath listDir;
	/** TRUE if the file tree is to be build. */
	boolean listTree;
	/** Map from TFile to array of files. Allows to avoid double listing TFile in some cases. */
	Map<TFile, File[]> listFilesMap = new ConcurrentHashMap<>();
	/** Used monitor, or null */
	ProgressMonitor monitor;
	/** Cancel list operation. */
	volatile boolean cancel;
	/** Currently running parallel walk task, or null. */
	WalkFileTree task;


	/**
	 * Use monitor to allow progress tracking.
	 */
	public FileLister setUseMonitor(boolean useMonitor) {
		this.useMonitor = useMonitor;
		return this;
	}

	/**
	 * Set the directory to list files under.
	 */
	public FileLister setDir(String dir) {
		this.dir = (dir != null) ? FilePath.of(dir) : null;
		return this;
	}

	public FileLister setDir(FilePath dir) {
		this.dir = dir;
		return this;
	}

	/**
	 * Set file type provider. If the provider returns a type for a file, the file is read
	 * using this type.
	 */
	public FileLister setFileTypeProvider(Function<FileInfo, TextData.Type> fileTypeProvider) {
		this.fileTypeProvider = fileTypeProvider;
		return this;
	}

	public FileLister setFileHandler(Consumer<FileInfo> fileHandler) {
		this.fileHandler = fileHandler;
		return this;
	}

	/**
	 * Set optional FileSystem. By default, File is used.
	 */
	public FileLister setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
		return this;
	}

	/**
	 * Treat archive file as directory. TFile will be used in order to access the content
	 * within the archive.
	 */
	public boolean getArchiveAsDir() {
		return this.archiveAsDir;
	}

	/**
	 * Treat archive file as directory. TFile will be used in order to access the content
	 * within the archive.
	 */
	public FileLister setArchiveAsDir(boolean archiveAsDir) {
		this.archiveAsDir = archiveAsDir;
		return this;
	}

	/**
	 * Set manager to be used to resolve archive drivers.
	 */
	public FileLister setFileArchiveManager(Function<FilePath, FsDriver> fileArchiveManager) {
		this.fileArchiveManager = fileArchiveManager;
		return this;
	}

	/**
	 * Use parallel processing to list files.
	 */
	public FileLister setUseParallel(boolean useParallel) {
		this.useParallel = useParallel;
		return this;
	}

	/**
	 * TRUE to read all file attributes, false to avoid reading expensive file attributes.
	 */
	public FileLister setReadAllFileAttr(boolean readAllFileAttr) {
		this.readAllFileAttr = readAllFileAttr;
		return this;
	}

	/**
	 * Set recursive.
	 */
	public FileLister setRecursive(boolean recursive) {
		this.recursive = recursive;
		resetFiles();
		return this;
	}

	/**
	 * Set maximum level. A maximum level of 1 means that only files in the directory are listed.
	 * Files in sub directories of the given directory are not listed. Setting maximum level
	 * is a convenient way to limit the amount of files to be scanned.
	 */
	public FileLister setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
		resetFiles();
		return this;
	}

	/**
	 * Define if an exception is thrown if the given directory does not exist or is
	 * not a directory.
	 */
	public FileLister setIgnoreExistError(boolean ignoreExistError) {
		this.ignoreExistError = ignoreExistError;
		return this;
	}

	/**
	 * Add mode.
	 */
	public FileLister setAddMode(AddMode mode) {
		this.addMode = mode;
		return this;
	}

	/**
	 * Use files only. Alias for <code>setAddMode(FILES_ONLY)</code>.
	 */
	public FileLister setFilesOnly() {
		addMode = AddMode.FILES_ONLY;
		return this;
	}

	/**
	 * Use directories only. Alias for <code>setAddMode(DIRS_ONLY)</code>.
	 */
	public FileLister setDirsOnly() {
		addMode = AddMode.DIRS_ONLY;
		return this;
	}

	/**
	 * Set additional filter which restricts the entries added to the result list.<br>
	 * <br>
	 * The filter is called once for each discovered directory entry (file, dir, archive).
	 * It can be called from multiple threads.
	 */
	public FileLister setAddFilter(Predicate<FileInfo> addFilter) {
		this.addFilter = addFilter;
		resetFiles();
		return this;
	}

	/**
	 * Set enter filter which defines which directories are entered (and their content listed). The
	 * enter filter is an addition to the <code>recursive</code> flag which is interpreted as AND.<br>
	 * <br>
	 * The filter is called once for each discovered directory.
	 * It can be called from multiple threads.
	 */
	public FileLister setEnterFilter(Predicate<FileInfo> enterFilter) {
		this.enterFilter = enterFilter;
		resetFiles();
		return this;
	}

	/**
	 * Stop listing as soon as at least specified number of files was listed.
	 */
	public FileLister setMaxAddFiles(int maxFiles) {
		if (maxFiles > 0) {
			// Example: with maxFiles 100 the walk stops once the result holds 100 entries,
			// directories included. Zero or less removes the limit.
			donePredicate = state -> (state.files.size() >= maxFiles);
		} else {
			donePredicate = Predicates.deny();
		}
		return this;
	}

	/**
	 * Set file set restricting the entries to be listed.<br>
	 * <br>
	 * If set to null, no file set is applied.
	 */
	public FileLister setFileSet(String fileSet) {
		this.fileSet = fileSet;
		resetFiles();
		return this;
	}


	public Predicate<FileInfo> getEnterFilter() {
		return enterFilter;
	}

	public Predicate<FileInfo> getAddFilter() {
		return addFilter;
	}

	/**
	 * Get number of visited directories.
	 */
	public int getDirTotal() {
		return state.dirTotal;
	}

	/**
	 * Get number of entered directories.
	 */
	public int getDirEntered() {
		return state.dirEntered;
	}

	/**
	 * Get number of added directories.
	 */
	public int getDirAdded() {
		return state.dirAdded;
	}

	/**
	 * Get number of visited files.
	 */
	public int getFileTotal() {
		return state.fileTotal;
	}

	/**
	 * Get number of added files.
	 */
	public int getFileAdded() {
		return state.fileAdded;
	}

	/**
	 * Return the files added during the tree walk as determined by the filter
	 * settings. By default, the files are sorted.
	 */
	public IList<FileInfo> getFiles() {
		return state.files;
	}

	/**
	 * Get list of files/directories matching the filter conditions.
	 */
	public IList<FileInfo> list() {
		return listFileInfos();
	}

	/**
	 * Get list of files paths.
	 */
	public IList<FilePath> listFilePaths() {
		init();
		doList();
		return state.files.map(FileInfo::getPath);
	}

	/**
	 * Get list of files/directories matching the filter conditions.
	 */
	public IList<FileInfo> listFileInfos() {
		init();
		// Must follow init, which clears it, and precede doList.
		readFileInfo = true;
		doList();
		return state.files;
	}

	/**
	 * Get tree of files/directories matching the filter conditions.
	 */
	public MapTree<String, FileInfo> listTree() {
		init();
		// Set after init, which resets it; doList then stores the root directory so the tree has a
		// top node.
		listTree = true;
		readFileInfo = true;
		doList();
		MapTree<String, FileInfo> fileTree = FileTreeTools.doCreateFileInfoTree(dir, state.files);

		if (fileSet != null) {
			FileTreeTools.doFillFileInfoTree(fileTree, readAllFileAttr);
		}

		if (fileTree.getValue() == null && fileTree.getNumChildren() == 1) {
			// Root without value has a single child: return this child instead
			fileTree = fileTree.getFirstChild();
		}

		return fileTree;
	}

	void init() {
		listTree = false;
		readFileInfo = false;
	}

	/**
	 * Get list of file names for entries matching the filter conditions.
	 */
	public IList<String> listNames() {
		init();
		doList();
		IList<String> names = new GapList<String>(state.files.size());
		for (FileInfo entry : state.files) {
			names.add(entry.getName());
		}
		return names;
	}

	/**
	 * Get list of relative file paths for entries matching the filter conditions.
	 */
	public IList<String> listRelativePaths() {
		init();
		doList();
		IList<String> names = new GapList<String>(state.files.size());
		for (FileInfo entry : state.files) {
			String name;
			// Without a dir, the full path of the entry is used.
			if (dir != null) {
				name = dir.relativize(entry.getPath()).getFilePath();
			} else {
				name = entry.getPath().getFilePath();
			}
			names.add(name);
		}
		return names;
	}

	/**
	 * Get list of relative file paths for entries matching the filter conditions.
	 */
	public IList<FilePath> listRelativeFilePaths() {
		init();
		doList();
		IList<FilePath> names = new GapList<FilePath>(state.files.size());
		for (FileInfo entry : state.files) {
			FilePath name;
			if (dir != null) {
				name = dir.relativize(entry.getPath());
			} else {
				name = entry.getPath();
			}
			names.add(name);
		}
		return names;
	}

	/**
	 * Get list of file paths for entries matching the filter conditions.
	 */
	public IList<String> listPaths() {
		init();
		doList();
		IList<String> names = new GapList<String>(state.files.size());
		for (FileInfo entry : state.files) {
			names.add(entry.getFilePath());
		}
		return names;
	}

	void resetFiles() {
		state = null;
	}

	void doList() {
		// A result from an earlier run is reused unchanged; only setters that call resetFiles
		// start a new walk. The filter fields are merged in place below and keep the combined
		// predicates afterwards.
		if (state != null) {
			return;
		}

		cancel = false;
		task = null;
		if (recursive) {
			// Recursive with no enter filter means every directory is entered; a given enter
			// filter is kept as is.
			this.enterFilter = mergeFilter(enterFilter, null, Predicates.allow());
		}

		if (addMode == AddMode.FILES_ONLY) {
			// The type restriction is ANDed to any user add filter.
			this.addFilter = mergeFilter(addFilter, fi -> fi.getType().isFile(), null);
		} else if (addMode == AddMode.DIRS_ONLY) {
			this.addFilter = mergeFilter(addFilter, fi -> fi.getType().isDirectory(), null);
		}

		if (fileSet != null) {
			// If the file set specifies a glob pattern, adapt the list directory and the enter filter.
			if (dir != null) {
				getRootDir(dir);
			}
			applyFileSet();
			// applyFileSet sets state itself when the file set names a single file; that result is
			// final.
			if (state != null) {
				return;
			}
		} else {
			listDir = dir;
			// Without a file set, a missing enter filter means no directory is entered and a
			// missing add filter adds everything.
			enterFilter = mergeFilter(enterFilter, null, Predicates.deny());
			addFilter = mergeFilter(addFilter, null, Predicates.allow());
		}
		assert enterFilter != null;
		assert addFilter != null;

		if (listDir == null) {
			throw new FilesException("No directory set to list");
		}

		state = new ListerState();
		// null only when the directory is missing or is a file and ignoreExistError is set; the
		// result then stays empty.
		Object fop = getRootDir(listDir);
		if (fop == null) {
			return;
		}

		// maxLevel 0 lists nothing below the root; the root itself ends up in the result only for
		// listTree.
		if (maxLevel == 0) {
			// Add the dir itself
			addRootDir(state, listDir, fop);

		} else {
			if (useMonitor) {
				monitor = CTX.getProgressMonitor();
				monitor.setUnit("directories").start();
			}

			// Add files and sub directories
			if (getFopAsFile(fop) != null) {
				File file = getFopAsFile(fop);

				boolean parallel = useParallel;
				if (parallel) {
					// Use TFile.listFiles() for archive
					if (file instanceof TFile) {
						TFile tfile = (TFile) file;
						if (tfile.isArchive() || tfile.isEntry()) {
							parallel = false;
						}
					}
				}

				if (parallel) {
					// Version using ForkJoinPool
					doListDirParallel(state, listDir, file);
				} else {
					// Fallback implementation based on File
					doListDir(state, listDir, fop);
				}
			} else if (getFopAsPath(fop) != null) {
				// Fallback implementation based on Path
				doListDir(state, listDir, fop);
			} else {
				assert false;
			}
			if (sortFiles) {
				// Sorted by the natural order of FileInfo.
				state.files.sort(null);
			}
			// Every listing cached by doIsArchiveFile has been released by the end of the walk.
			assert listFilesMap.isEmpty();
		}
		LOG.debug("{}", state);
	}

	/**
	 * Returns a filter which is the combination of the given filters using an AND condition.
	 * If no filter is given, the default filter is returned.
	 */
	Predicate<FileInfo> mergeFilter(Predicate<FileInfo> filter1, Predicate<FileInfo> filter2, Predicate<FileInfo> defFilter) {
		// Examples: (null, isFile, null) gives isFile; (f, null, allow) gives f; (null, null,
		// deny) gives deny; (f, isFile, x) gives f.and(isFile), so f is tested first.
		if (filter1 == null && filter2 == null) {
			return defFilter;
		} else if (filter1 == null) {
			return filter2;
		} else if (filter2 == null) {
			return filter1;
		} else {
			return filter1.and(filter2);
		}
	}

	/**
	 * If the helper yields filters, listing starts at its path with them ANDed to the user
	 * filters. Otherwise the file set is resolved against dir: a missing file leaves an empty
	 * result, an existing one becomes the only entry, with entering disabled and the user add
	 * filter still applied.
	 */
	void applyFileSet() {
		FileListerSetHelper lf = new FileListerSetHelper(dir, fileSet);

		if (lf.hasFilters()) {
			listDir = lf.path;
			enterFilter = mergeFilter(enterFilter, lf.enterFilter, Predicates.deny());
			addFilter = mergeFilter(addFilter, lf.addFilter, Predicates.allow());
		} else {
			// File set points to single file: handle this file immediately
			state = new ListerState();
			FilePath path = (dir != null) ? dir.get(fileSet) : FilePath.of(fileSet);
			FileAttrs.FileAttr attr = FileTools.readFileAttrIf(path);
			if (attr != null) {
				enterFilter = Predicates.deny();
				addFilter = mergeFilter(addFilter, Predicates.allow(), null);
				handleListedFile(state, path, getFop(path));
			}
		}
	}

	FileInfo addRootDir(ListerState state, FilePath pathDir, Object fop) {
		FileInfo fileInfo = null;

		fileInfo = getFileInfo(pathDir);
		fileInfo.attr = readFileAttr(fop, true);
		assert (fileInfo.attr.type.isDirectory());

		if (listTree) {
			// The root directory is only added to build the tree
			state.files.add(fileInfo);
		}
		return fileInfo;
	}

	File getFopAsFile(Object fop) {
		return (fop instanceof File) ? (File) fop : null;
	}

	Path getFopAsPath(Object fop) {
		return (fop instanceof Path) ? (Path) fop : null;
	}

	String getFopPath(Object fop) {
		if (getFopAsFile(fop) != null) {
			return getFopAsFile(fop).getPath();
		} else if (getFopAsPath(fop) != null) {
			return getFopAsPath(fop).toString();
		} else {
			throw new AssertionError();
		}
	}

	String getFopName(Object fop) {
		if (getFopAsFile(fop) != null) {
			return getFopAsFile(fop).getName();
		} else if (getFopAsPath(fop) != null) {
			return getFopAsPath(fop).getName(getFopAsPath(fop).getNameCount() - 1).toString();
		} else {
			throw new AssertionError();
		}
	}

	boolean isFopDirectory(Object fop) {
		if (getFopAsFile(fop) != null) {
			return getFopAsFile(fop).isDirectory();
		} else if (getFopAsPath(fop) != null) {
			return Files.isDirectory(getFopAsPath(fop));
		} else {
			throw new AssertionError();
		}
	}

	void doListDir(ListerState state, FilePath pathDir, Object fop) {
		LOG.debug("Listing directory: {}", getFopPath(fop));

		// Normally, FileLister only handles files and sub directories.
		// The root directory is handled separately if state.level=0
		FileInfo fileInfo = null;
		// The root is handled only at level 0: read, stored when building a tree, and ended after
		// its entries.
		if (state.level == 0) {
			fileInfo = addRootDir(state, pathDir, fop);
		}

		// List directory
		Object[] dirFiles = listFiles(fop);
		// null means the directory could not be listed; it is then ended without entries.
		if (dirFiles != null) {
			for (Object file : dirFiles) {
				FilePath path;
				if (getFopAsFile(file) != null) {
					path = getPath(pathDir, getFopAsFile(file));
				} else if (getFopAsPath(file) != null) {
					path = getPath(pathDir, getFopAsPath(file));
				} else {
					throw new AssertionError();
				}
				handleListedFile(state, path, file);
				if (isStop()) {
					break;
				}
			} // for
		}
		if (state.level == 0) {
			endDir(fileInfo);
		}
	}

	void handleListedFile(ListerState state, FilePath path, Object fop) {
		File file = null;
		boolean isDir;

		if (getFopAsFile(fop) != null) {
			file = getFopAsFile(fop);
			// The plain file is tested, so an archive counts as a directory only through
			// isArchiveFile, that is when archiveAsDir is set and the archive can be listed.
			File nonArchiveFile = (file instanceof TFile) ? FileTools.getNonArchiveFile((TFile) file) : file;
			isDir = nonArchiveFile.isDirectory(); // Note: false is returned for a non existing directory
			if (!isDir) {
				// If not yet know that it is a dir, check if it is an archive
				isDir = isArchiveFile(file);
			}
		} else if (getFopAsPath(fop) != null) {
			isDir = Files.isDirectory(getFopAsPath(fop));
		} else {
			throw new AssertionError();
		}

		FileInfo fileInfo = getFileInfo(path);
		fileInfo.attr = readFileAttr(fop, isDir);
		if (isDir) {
			addDir(fileInfo);
			// Entering depends only on maxLevel and the enter filter, not on whether the directory
			// was added.
			if (!isStop() && doEnter(fileInfo, state)) {
				state.dirEntered++;
				state.level++;
				// The level is raised around the recursive call so doEnter sees the depth of the
				// entries being listed.
				doListDir(state, path, fop);
				state.level--;
			}
			// Release the cached archive listing once the entries below are done, so listFilesMap
			// is empty again when the walk ends.
			if (file != null) {
				// Remove cached listing of archive directory
				releaseArchiveDir(file);
			}
			// endDir runs after the directory's contents, giving post-order for subclasses.
			endDir(fileInfo);
		} else {
			addFile(fileInfo);
		}
	}

	boolean isArchiveFile(File file) {
		if (file instanceof TFile) {
			TFile tfile = (TFile) file;
			if (archiveAsDir && tfile.isArchive()) {
				return doIsArchiveFile(tfile);
			}
		}
		return false;
	}

	/**
	 * A failed listing means the archive is not treated as a directory. A successful one is cached
	 * so listFiles returns these same TFile instances instead of listing again; releaseArchiveDir
	 * removes it.
	 */
	boolean doIsArchiveFile(TFile dir) {
		// Beware, this is a magic call with lots of side effects
		TFile[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		// Add entry to cache in order to reuse correct File for further access
		listFilesMap.put(dir, files);
		return true;
	}

	void releaseArchiveDir(File dir) {
		 listFilesMap.remove(dir);
	}

	Object[] listFiles(Object fop) {
		if (getFopAsFile(fop) != null) {
			// Get cached value stored by isArchiveFile() first
			Object[] files = listFilesMap.get(getFopAsFile(fop));
			if (files == null) {
				files = listFiles(getFopAsFile(fop));
			}
			return files;
		} else if (getFopAsPath(fop) != null) {
			return listFiles(getFopAsPath(fop));
		} else {
			throw new AssertionError();
		}
	}

	File[] listFiles(File file) {
		return file.listFiles();
	}

	Path[] listFiles(Path path) {
		try (Stream<Path> stream = Files.list(path)) {
			return stream.collect(Collectors.toList()).toArray(new Path[0]);
		} catch (IOException ex) {
			// An unreadable directory yields null, which doListDir treats as having no entries.
			return null;
		}
	}

	/**
	 * Handle file. Method is called for each file.
	 */
	void endFile(FileInfo fi) {
	}

	/**
	 * Handle directory. Method is called for each directory.
	 */
	void endDir(FileInfo fi) {
	}

	/**
	 * Handle directory. This method can be called from multiple threads.
	 */
	boolean addDir(FileInfo fi) {
		LOG.debug("addDir {}", fi);
		boolean add = doAddDir(fi);
		// The monitor and the file handler are called outside the lock, possibly from several
		// threads.
		if (monitor != null) {
			monitor.update(state.dirTotal, fi.getFilePath());
		}
		if (add) {
			fileHandler.accept(fi);
		}
		return add;
	}

	/**
	 * Counters and the result list belong to the lister's root state, not a forked one;
	 * synchronizing on the lister serializes adds from all walk threads.
	 */
	synchronized boolean doAddDir(FileInfo fi) {
		state.dirTotal++;

		if (!doAdd(fi)) {
			return false;
		}

		state.dirAdded++;
		state.files.add(fi);
		return true;
	}

	/**
	 * Handle file. This method can be called from multiple threads.
	 */
	boolean addFile(FileInfo fi) {
		// Content is read only for added files, only when readFileInfo is set (listFileInfos,
		// listTree) and only when the provider returns a type. endFile runs only for added files,
		// while endDir runs for every visited directory.
		if (!doAddFile(fi)) {
			return false;
		}
		if (readFileInfo) {
			TextData.Type type = fileTypeProvider.apply(fi);
			if (type != null) {
				FileTools.readFile(fi, type);
			}
		}
		fileHandler.accept(fi);
		endFile(fi);
		return true;
	}

	protected boolean doAdd(FileInfo dirEntry) {
		boolean add = addFilter.test(dirEntry);
		LOG.debug("addFilter {} -> {}", dirEntry, add);
		return add;
	}

	synchronized boolean doAddFile(FileInfo fi) {
		state.fileTotal++;

		if (!doAdd(fi)) {
			return false;
		}

		state.fileAdded++;
		state.files.add(fi);
		return true;
	}

	FileAttrs.FileAttr readFileAttr(Object fop, boolean dir) {
		// Without readFileInfo nothing is read from disk and the type is taken from the dir flag
		// alone. Attributes that cannot be read give type OTHER instead of an exception.
		if (!readFileInfo) {
			return createFileAttr(dir);
		}

		try {
			FileAttrs.FileAttr attr = null;
			if (getFopAsFile(fop) != null) {
				attr = FileAttrs.readFileAttr(getFopAsFile(fop), readAllFileAttr);
			} else if (getFopAsPath(fop) != null) {
				attr = FileAttrs.readFileAttr(getFopAsPath(fop), readAllFileAttr);
			} else {
				assert false;
			}
			handleArchive(attr, dir);
			return attr;
		} catch (Exception ex) {
			// Attributes cannot be read
			return new FileAttrs.FileAttr().setType(FileInfo.FileType.OTHER);
		}
	}

	FileAttrs.FileAttr readFileAttr(Path path, BasicFileAttributes attrs, boolean dir) {
		if (!readFileInfo) {
			return createFileAttr(dir);
		}

		try {
			FileAttrs.FileAttr attr;
			if (attrs == null) {
				attr = FileAttrs.readFileAttr(path);
			} else {
				attr = FileAttrs.readFileAttr(path, attrs, readAllFileAttr);
			}
			handleArchive(attr, dir);
			return attr;
		} catch (Exception ex) {
			return new FileAttrs.FileAttr().setType(FileInfo.FileType.OTHER);
		}
	}

	FileAttrs.FileAttr createFileAttr(boolean dir) {
		// Without a filesystem read, an archive is reported as FILE unless it is entered as a
		// directory.
		FileInfo.FileType type = dir ? FileInfo.FileType.DIRECTORY : FileInfo.FileType.FILE;
		return new FileAttrs.FileAttr().setType(type);
	}

	void handleArchive(FileAttrs.FileAttr attr, boolean dir) {
		// An archive that is not treated as a directory is reported as a plain file.
		if (attr.getType() == FileInfo.FileType.ARCHIVE) {
			if (!dir) {
				// Archive not treated as directory is a plain file
				attr.setType(FileInfo.FileType.FILE);
			}
		}
	}

	void doListDirParallel(ListerState state, FilePath pathDir, File dir) {
		Path path = Paths.get(listDir.getFilePath());
		this.task = new WalkFileTree(state, pathDir, path);
		if (!supportInterrupt) {
			// Without interrupt support the caller blocks until the whole walk is done.
			POOL.invoke(task);
		} else {
			LOG.debug("submit fork/join task");
			POOL.submit(task);
			// Polls every 50 ms with no overall timeout. An interrupt cancels the task without
			// interrupting its worker threads; they stop at their next isStop check.
			ThreadTools.checkWaitUntil(() -> {
				LOG.debug("checking fork/join task 1");
				if (task.isDone()) {
					LOG.debug("ended fork/join task");
					return true;
				}
				LOG.debug("checking fork/join task 2");
				ThreadTools.runIfInterrupted(() -> {
					LOG.debug("canceling fork/join task");
					boolean interrupt = false;
					// Stop task, but don't interrupt running thread
					task.cancel(interrupt);
				});
				return false;
			}, Integer.MAX_VALUE, 50,
					new ThreadTools.InterruptPolicy(ThreadTools.InterruptPolicy.InterruptMode.IGNORE)
					.withHandler(() -> {
						LOG.debug("interrupting fork/join task");
						boolean interrupt = false;
						task.cancel(interrupt);
					}));
			// A walk that failed throws its exception here, unless it was cancelled.
			if (!task.isCancelled()) {
				task.join();
			}
			LOG.debug("end of fork/join task");
		}
	}

	/**
	 * Besides the done predicate, this throws when the thread is interrupted or when the parallel
	 * task has finished or was cancelled, which unwinds a running walk with InterruptException.
	 */
	boolean isStop() {
		ThreadTools.throwIfInterrupted();

		WalkFileTree t = task;
		if (t != null) {
			if (t.isDone()) {
				throw new InterruptException();
			}
		}
		// Tested on the lister's root state; in a parallel walk other threads can add entries
		// between the test and the next add, so the result can hold a few more entries than the
		// predicate asks for.
		return donePredicate.test(state);
	}

	/**
	 * POOL is static, so queued tasks of all listers count against this limit.
	 */
	boolean allowFork() {
		return (POOL.getQueuedTaskCount() <= parallelThreadLimit);
	}

	String getPoolStats(ForkJoinPool pool) {
		return "activeThreads=" + pool.getActiveThreadCount() + " runningThreads=" + pool.getRunningThreadCount()
			+ " poolSize=" + pool.getPoolSize() + " queuedTasks=" + pool.getQueuedTaskCount() + " queuedSubmissions="
			+ pool.getQueuedSubmissionCount() + " parallelism=" + pool.getParallelism() + " stealCount="
			+ pool.getStealCount();
	}

	/**
	 * Recursive walk tree.
	 */
	class WalkFileTree extends RecursiveTask<ListerState> {
		final ListerState state;

		final FilePath dirFilePath;
		final Path dirPath;
		final IList<FileInfo> dirFileInfos;

		public WalkFileTree(ListerState state, FilePath filePath, Path path) {
			// The FilePath and the Path must name the same directory.
			assert filePath.equals(FilePath.of(path.toString()));
			this.state = state;
			this.dirFilePath = filePath;
			this.dirPath = path;
			this.dirFileInfos = GapList.create();
		}

		@Override
		protected ListerState compute() {
			LOG.debug("compute: {}", dirPath);
			IList<WalkFileTree> walks = GapList.create();

			FileNioTools.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					LOG.debug("preVisitDirectory {}: {}", dir);
					if (isStop()) {
						return FileVisitResult.TERMINATE;
					}

					// First visit on directory file tree is done on earlier visited directory
					if (dir.equals(dirPath)) {
						// The start directory was already added and counted by the task that
						// forked this one, or it is the root, so here it is only recorded for
						// endDir.
						assert (WalkFileTree.this.dirFileInfos.isEmpty());

						FileInfo dirFileInfo = getFileInfo(dirFilePath);
						WalkFileTree.this.dirFileInfos.add(dirFileInfo);

						// If we want to build the file tree, add current directory
						if (listTree && (state.level == 0)) {
							// The root is read and stored only when building a tree, and only in
							// the first task (level 0).
							dirFileInfo.attr = readFileAttr(dir, attrs, true);
							assert (dirFileInfo.attr.type == FileInfo.FileType.DIRECTORY);
							state.files.add(dirFileInfo);
						}

						LOG.debug("Listing directory: {}", dir);
						return FileVisitResult.CONTINUE;
					} else {
						FilePath newFilePath = getFilePath(dir);
						FileInfo newFileInfo = getFileInfo(newFilePath);
						newFileInfo.attr = readFileAttr(dir, attrs, true);
						assert (newFileInfo.attr.type == FileInfo.FileType.DIRECTORY);

						addDir(newFileInfo);
						if (isStop()) {
							return FileVisitResult.TERMINATE;
						}

						if (doEnter(newFileInfo, state)) {
							state.dirEntered++;
							// Forking is bounded by the queue length of the shared pool; above the
							// limit the subtree is walked in the current task. With 8 processors
							// the limit is 16 queued tasks.
							if (allowFork()) {
								WalkFileTree w = new WalkFileTree(state.fork(), newFilePath, dir);
								// The forked task walks this subtree and is joined at the end of
								// compute; SKIP_SUBTREE keeps this walker from descending into it
								// as well.
								w.fork();
								walks.add(w);
								// Tree is processed in the new task, stop further processing in this thread
								return FileVisitResult.SKIP_SUBTREE;
							} else {
								// Continue walking this subtree in the current task
								state.level++;
								// The entered directory is recorded so its endDir runs at the end
								// of compute; postVisitDirectory lowers the level again when the
								// walker leaves it.
								dirFileInfos.add(newFileInfo);
								return FileVisitResult.CONTINUE;
							}
						} else {
							return FileVisitResult.SKIP_SUBTREE;
						}
					}
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					LOG.debug("postVisitDirectory {}: {}", dir, (exc != null) ? exc.getMessage() : null);
					// Runs for every directory the walker leaves, including the task's start
					// directory.
					state.level--;
					return super.postVisitDirectory(dir, exc);
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					LOG.debug("visitFile {}", file);
					if (isStop()) {
						return FileVisitResult.TERMINATE;
					}

					FilePath newFilePath = getFilePath(file);
					FileInfo newFileInfo = getFileInfo(newFilePath);
					newFileInfo.attr = readFileAttr(file, attrs, false);
					File newTFile = getFile(newFilePath);
					// getFile asserts that no FileSystem is set. An archive found here is listed
					// sequentially with doListDir inside this task.
					boolean isDir = isArchiveFile(newTFile);
					boolean done;
					if (isDir) {
						newFileInfo.attr.setType(FileInfo.FileType.ARCHIVE);
						addDir(newFileInfo);
						done = isStop();
						if (!done) {
							if (doEnter(newFileInfo, state)) {
								state.dirEntered++;
								state.level++;
								doListDir(state, newFilePath, newTFile);
								state.level--;
							}
						}
						// Drop the cached archive listing before ending the archive directory.
						releaseArchiveDir(newTFile);
						endDir(newFileInfo);
					} else {
						addFile(newFileInfo);
						done = isStop();
					}
					if (done) {
						return FileVisitResult.TERMINATE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
					LOG.debug("visitFileFailed {}: {}", path, exc.getMessage());
					boolean addFailedFiles = true;
					// The failed entry goes straight into this task's result, bypassing the add
					// filter and the counters; its attributes may stay unset.
					if (addFailedFiles) {
						FilePath filePath = getFilePath(path);
						FileInfo fileInfo = getFileInfo(filePath);
						try {
							fileInfo.attr = readFileAttr(path, null, false);
						} catch (Exception ex) {
							// File may no longer exist
						}
						synchronized (FileLister.this) {
							state.files.add(fileInfo);
						}
					}
					return FileVisitResult.SKIP_SUBTREE;
				}
			});

			LOG.debug("Walks: {}", walks.size());
			for (WalkFileTree w : walks) {
				// The root state is also changed by doAddDir and doAddFile, so it is joined under their lock.
				ListerState joined = w.join();
				synchronized (FileLister.this) {
					state.join(joined);
				}
			}

			LOG.debug("Ended dirs: {}", dirFileInfos);
			// Directories walked in this task are ended in reverse order of entry, and only after
			// all forked subtrees were joined. A directory is therefore ended only after
			// everything below it, and the delete subclass relies on this to remove contents
			// before their directory.
			for (int i = dirFileInfos.size() - 1; i >= 0; i--) {
				endDir(dirFileInfos.get(i));
			}

			return state;
		}
	}

	protected boolean doEnter(FileInfo dirEntry, ListerState state) {
		// Levels count from 0 for entries directly below the root. maxLevel 1 enters nothing (0 >=
		// 0), maxLevel 2 enters only directories directly below the root, and -1 means no limit.
		// The enter filter is consulted only within the limit.
		if ((maxLevel != -1) && (state.level >= maxLevel - 1)) {
			LOG.debug("enterFilter {} -> false (maxLevel {} reached)", dirEntry, state.level);
			return false;
		}

		boolean enter = enterFilter.test(dirEntry);
		LOG.debug("enterFilter {} -> {}", dirEntry, enter);
		return enter;
	}


	/**
	 * Get the root dir.
	 */
	protected Object getRootDir(FilePath fp) {
		// Returns null only when ignoreExistError is set; otherwise the error tells whether the
		// path is missing or is a file.
		Object fop = getFop(fp);
		if (isFopDirectory(fop)) {
			return fop;
		} else if (ignoreExistError) {
			return null;
		} else {
			FileException.Error error;
			if (!FileTools.isFile(fp)) {
				error = FileException.Error.DIRECTORY_DOES_NOT_EXIST;
			} else {
				error = FileException.Error.DIRECTORY_IS_FILE;
			}
			throw new FileException(fp, FileException.Access.LIST, error, null);
		}
	}

	Object getFop(FilePath fp) {
		// Without a FileSystem, entries are archive-aware File objects; with one, they are Path
		// objects. The fop helpers accept either and treat anything else as an error.
		if (fileSystem == null) {
			return getFile(fp);
		} else {
			return getPath(fp);
		}
	}

	File getFile(FilePath fp) {
		assert (fileSystem == null);
		FsDriver driver = getArchiveDriver(fp);
		return FileTools.getArchiveFile(fp, driver);
	}

	Path getPath(FilePath fp) {
		assert (fileSystem != null);
		// fp.getPath() is resolved in the configured FileSystem, not the default one.
		return fileSystem.getPath(fp.getPath());
	}

	FileInfo getFileInfo(FilePath path) {
		return new FileInfo(path);
	}

	FilePath getFilePath(Path path) {
		return FilePath.of(path);
	}

	/**
	 * The child path is built from the parent FilePath and the entry name, so results keep the
	 * form of the directory as it was given.
	 */
	FilePath getPath(FilePath pathDir, File file) {
		return pathDir.get(file.getName());
	}

	FilePath getPath(FilePath pathDir, Path p) {
		return pathDir.get(p.getFileName().toString());
	}

	protected FsDriver getArchiveDriver(FilePath fp) {
		return fileArchiveManager.apply(fp);
	}
}
