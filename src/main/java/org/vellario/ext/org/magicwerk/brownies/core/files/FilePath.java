package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.SystemTools;
import org.vellario.ext.org.magicwerk.brownies.core.net.NetTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringStream;

/**
 * A file path is a file location to the contained file. A file path has the following parts:
 * - path
 *   directories and filename
 * - normalized path
 *   "\" is replaced by "/"
 * - location
 *   URI with
 *     scheme:[//[user:password@]host[:port]][/]path[?query][#fragment]
 *
 * A file path has the following syntax alternatives
 *  Windows                C:\Windows
 *  UNC Windows            \\host\path
 *  UNIX                   /var
 *  Local relative         path/to/file
 *  URI                    scheme:[//authority]/path
 */
public class FilePath implements Comparable<FilePath>, Serializable {

	public static final String EMPTY_DIR = "";
	public static final String CURRENT_DIR = ".";
	public static final String PARENT_DIR = "..";

	/**
	 * Process mode applicable for paths.
	 */
	public enum ProcessMode {
		/** File path is canonicalized. Parent directories are already resolved here
		 * (i.e. "/dir1/dir2/../dir3" is automatically converted to "/dir1/dir3").
		 */
		CANONICALIZED,
		/** File path is normalized. File separator "\" is replaced by "/".
		 */
		NORMALIZED
	};
	
	/**
	 * Policy to handle case of paths which cannot be relativized.
	 */
	public enum ParentMode {
		/**
		 * Generate path using ".." to relativize paths.
		 */
		ALLOW,
		/**
		 * Return null value if paths cannot be relativized.
		 */
		NULL,
		/**
		 * Report an error if paths cannot be relativized.
		 */
		ERROR
	};
	
	public enum Type {
		/** URI */
		URI(false),
		/** UNC WINDOWS path */
		UNC(true),
		/** Unix path */
		UNIX(true),
		/** Windows path */
		WINDOWS(true),
		/** Relative path */
		RELATIVE(true);
		
		boolean local;
		
		Type(boolean local) {
			this.local = local;
		}
		
		/**
		 * Return whether file path type is always a local file.
		 * In particular, the following is true:
		 *   fp.isAlwaysLocal() -> fp.getType( ) != URI
		 *   
		 * @return true if always local
		 */
		public boolean isAlwaysLocal() {
			return this.local;
		}
		
	}
	
	/** Empty path */
	public static final FilePath EMPTY_PATH = of("");
	/** Path of current directory */
	public static final FilePath CURRENT_PATH = of(".");
	/** Path of parent directory */
	public static final FilePath PARENT_PATH = of("..");
	
	//---------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------
	
	public static FilePath of(String path) {
		return new FilePath(null, path);
	}

	public static FilePath of(String... paths) {
		return new FilePath(null, PathTools.getPath(paths));
	}

	public static FilePath of(Path path) {
		return new FilePath(null, path.toString());
	}

	public static FilePath of(File file) {
		return new FilePath(null, file.toString());
	}

	public static FilePath of(EnumSet<ProcessMode> processModes, String path) {
		return new FilePath(processModes, path);
	}

	public static FilePath of(EnumSet<ProcessMode> processModes, String... paths) {
		return new FilePath(processModes, PathTools.getPath(paths));
	}

	public static FilePath of(EnumSet<ProcessMode> processModes, Path path) {
		return new FilePath(processModes, path.toString());
	}

	public static FilePath of(EnumSet<ProcessMode> processModes, File file) {
		return new FilePath(processModes, file.toString());
	}

	EnumSet<ProcessMode> processModes;
	Type type;
	String location;
	String path;
	char separator;
	IList<String> parts;
	URI uri;
	String scheme;
	String authority;
	String host;
	int port = -1;

	/**
	 * Build from file path.
	 * 
	 * @param processModes process modes, null for all modes
	 * @param path         file path
	 */
	FilePath(EnumSet<ProcessMode> processModes, String path) {
		if (processModes == null) {
			processModes = EnumSet.allOf(ProcessMode.class);
		}
		this.processModes = processModes;
		CheckTools.checkNonNull(path, "path");
		parse(path);
		// Canonicalizing at construction resolves "." and ".." once, so every later operation
		// works on resolved parts.
		if (isCanonicalized()) {
			this.parts = canonicalizeParts(this.parts, this.type, true);
		}
		// Parts are frozen so that shared instances such as EMPTY_PATH can't be changed; derived
		// paths change a copy and freeze it again in build().
		freezeParts();
	}

	/**
	 * Copy constructor.
	 * 
	 * @param that  copy from
	 */
	FilePath(FilePath that) {
		this.processModes = that.processModes.clone();
		this.type = that.type;
		this.location = that.location;
		this.path = that.path;
		this.separator = that.separator;
		// The parts are copied so that the new instance can change them while they are still
		// modifiable, before build() freezes them.
		this.parts = that.parts.copy();
		this.uri = that.uri;
		this.scheme = that.scheme;
		this.authority = that.authority;
		this.host = that.host;
		this.port = that.port;
	}

	//---------------------------------------------------------------------
	// Basic Properties
	//---------------------------------------------------------------------

	public boolean isCanonicalized() {
		return this.processModes.contains(ProcessMode.CANONICALIZED);
	}
	
	public boolean isNormalized() {
		return this.processModes.contains(ProcessMode.NORMALIZED);
	}
	
	/**
	 * Return type of URI.
	 * 
	 * @return type
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * Return location of file path, including scheme, authority, query and fragment of an URI.
	 * 
	 * @return location
	 */
	public String getLocation( ) {
		// The location is built lazily and cached; build() fills the cache again after the parts
		// change.
		if (this.location == null) {
			this.location = buildLocation(0, -1, true);
		}
		return this.location;
	}

	/**
	 * Return path of file path.
	 *
	 * @return path
	 */
	public String getPath() {
		if (this.path == null) {
			this.path = buildPath(0, -1, true);
		}
		return this.path;
	}
	
	public FilePath normalize() {
		// A path that already uses '/' is returned as it is; otherwise a new instance is parsed
		// with all process modes.
		if (this.separator != '/') {
			return FilePath.of(getPlatformPath('/'));
		} else {
			return this;
		}
	}

	public String getPlatformPath(SystemTools.Os os) {
		return getPlatformPath(PathTools.getFileSeparator(os));
	}
	
	public String getPlatformPath(char separator) {
		String path = getPath();
		if (separator != getSeparator()) {
			path = PathTools.getPlatformPath(path, separator);
		}
		return path;
	}
	
	/**
	 * Return whether this is the empty path.
	 *
	 * @return true if empty path
	 */
	public boolean isEmpty() {
		// Only a relative path with no parts counts as empty; a root such as "/" has one part.
		return (this.type == Type.RELATIVE) && (getParts().isEmpty());
	}

	/**
	 * Return whether this is a local path, i.e. of type UNC, UNIX, WINDOWS, RELATIVE or
	 * of type URI without host.
	 *   
	 * @return true if local path
	 * @see Type#isAlwaysLocal()
	 */
	public boolean isLocal() {
		if (this.type.isAlwaysLocal()) {
			return true;
		} else {
			// A URI counts as local only when it has no host, as in "file:/dir".
			return this.host == null;
		}
	}
	
	/**
	 * Return file path.
	 *
	 * @return file path
	 */
	public String getFilePath() {
		boolean hasFilePath = false;
		if (isLocal()) {
			if (this.type != Type.URI) {
				hasFilePath = true;
			} else if ("file".equals(this.scheme) && (this.uri.getFragment() == null) && (this.uri.getQuery() == null)) {
				hasFilePath = true;
			}
		}
		if (!hasFilePath) {
			// This only reports the error; the path is returned if the error call comes back.
			CheckTools.error("Not a valid file path: {}", this);
		}
		return getPath();
	}

	public int getNumSubPaths() {
		return getParts().size();
	}
	
	public String getLeftPaths(int num) {
		return buildPath(0, num, false);
	}
	
	public String getRightPaths(int num) {
		int endPart = this.parts.size();
		// For parts "/", "a", "b" and num 2 this builds from index 1 and gives "a/b".
		return buildPath(endPart - num, endPart, false);
	}

	public URI getUri() {
		return this.uri;
	}
	
	public IList<String> getParts() {
		return this.parts;
	}

	/**
	 * Return scheme of URI.
	 * 
	 * @return scheme
	 */
	public String getScheme() {
		return this.scheme;
	}

	/**
	 * Return authority of URI.
	 * 
	 * @return authority
	 */
	public String getAuthority() {
		return this.authority;
	}

	/**
	 * Return host of URI.
	 * 
	 * @return host
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Return port of URI.
	 * 
	 * @return port
	 */
	public int getPort() {
		return this.port;
	}

	//---------------------------------------------------------------------
	// Methods supporting file paths
	//---------------------------------------------------------------------

	/**
	 * Returns the name (the last part of the path).
	 * 
	 * @return the name part, which is never null (if path is empty, return is empty)
	 */
	public String getName() {
		// An empty path returns an empty name
		return getParts().isEmpty() ? "" : getParts().getLast();
	}
	
	/**
	 * Returns the directory (if any), not ending with a slash except if the directory is a root directory,
	 * null is returned if there is no directory.
	 * 
	 * @return the directory part
	 */
	public String getDirectory() {
		// A single part (a name or a root) has no directory, so null is returned.
		if (getParts().size() <= 1) {
			return null;
		} else {
			return buildPath( 0, getParts().size() - 1, false );
		}
	}
	
	/**
	 * Return name base, i.e. the name without its suffix.
	 * 
	 * @return base
	 */
	public String getNameBase() {
		return PathTools.getNameBase(getName());
	}

	/**
	 * Return name suffix of the name.
	 *  
	 * @return name suffix
	 */
	public String getNameSuffix() {
		return PathTools.getNameSuffix(getName());
	}

	public FilePath getParent() {
		return getParent(1);
	}

	public FilePath getParent(int steps) {
		CheckTools.check(steps >= 0, "steps must not be negative");
		// Check level (a relative to 'a' has no parents)
		int size = this.parts.size();
		// Going as many steps up as there are parts, or more, gives null, so "a" has no parent.
		if (steps >= size) {
			return null;
		}

		FilePath fpi = new FilePath(this);
		// The last "steps" parts are removed; with "/a/b" and one step, parts "/", "a" remain.
		fpi.parts.remove(size - steps, steps);
		fpi.build();
		return fpi;
	}

	public FilePath get(String name) {
		name = prepareName(name);

		FilePath p = FilePath.of(name);
		return add(p);
	}

	public FilePath get(String... names) {
		FilePath fp = this;
		for (String name : names) {
			name = prepareName(name);
			FilePath p = FilePath.of(name);
			fp = fp.add(p);
		}
		return fp;
	}

	public FilePath get(Collection<String> names) {
		FilePath fp = this;
		for (String name : names) {
			name = prepareName(name);
			FilePath p = FilePath.of(name);
			fp = fp.add(p);
		}
		return fp;
	}
	
	String prepareName(String name) {
		name = PathTools.removeSeparators(name);
		// URI paths also have to stay valid URIs after a name is added; the parse call fails on an
		// invalid name.
		if (this.type == Type.URI) {
			// must be valid URI part (without separators anyway)
			NetTools.getUri(name);
		}
		return name;
	}
	
	public FilePath getSibling(String name) {
		name = PathTools.removeSeparators(name);
		FilePath fpi = new FilePath(this);
		// An empty path gets the name as its only part.
		if (fpi.parts.size() > 0) {
			fpi.parts.removeLast();
		}
		fpi.parts.add(name);
		fpi.build();
		// build() has already frozen the parts, so copying again returns an instance with a
		// modifiable list.
		return new FilePath(fpi);
	}

	/**
	 * Returns a relative path between this {@code FilePath} and the given
	 * {@code FilePath}.
	 * 
	 * <p>
	 * Relativization is the inverse of {@link #add(FilePath)}.
	 *
	 * @param path
	 * 		the path to relativize against this path
	 *
	 * @return the resulting relative path, or an empty path if both paths are
	 *         equal
	 */
	public FilePath relativize(FilePath path) {
		return relativize(path, ParentMode.ALLOW);
	}

	/**
	 * Return whether one path contains another path entirely.
	 * 
	 * If "other" has more parts than "this", "this" cannot contain "other" and false is returned.
	 * In all other cases, the return value is depending on the parts.
	 *
	 * @param path the other path
	 * @return true if this path contains {@code path}; false otherwise
	 */
	public boolean contains(FilePath path) {
		int size = path.parts.size();
		int maxOffset = this.parts.size() - size;
		// A longer path can't be contained; the loop tries each offset at which "path" could fit.
		if (maxOffset < 0) return false;
		for (int offset = 0; offset <= maxOffset; offset++) {
			int i = 0;
			while (i < size && path.parts.get(i).equals(this.parts.get(offset + i))) i++;
	        if (i == size) return true; // Contains other!
		}
		return false; // Does not contain other!
	}
	
	/**
	 * Return whether one path starts with another path.
	 * 
	 * If "other" has more parts than "this", "this" cannot start with "other" and false is returned.
	 * If "this" and "other" do not share the same root, false is returned.
	 * In all other cases, the return value is depending on the parts.
	 *
	 * @param path the other path
	 * @return true if this path starts with {@code path}; false otherwise
	 */
	public boolean startsWith(FilePath path) {
		int size = path.parts.size();
		if (size > this.parts.size()) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			if (!(path.parts.get(i).equals(this.parts.get(i)))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Return whether one path ends with another path.
	 * 
	 * If "other" has more parts than "this", "this" cannot end with "other" and false is returned.
	 * In all other cases, the return value is depending on the parts.
	 * Note that for relative paths, the parts are simply compared, there is no "../.." processing.
	 *
	 * @param path the other path
	 * @return true if this path ends with {@code path}; false otherwise
	 */
	public boolean endsWith(FilePath path) {
		int size = path.parts.size();
		if (size > this.parts.size()) {
			return false;
		}

		int offset = this.parts.size() - size;
		for (int i = 0; i < size; i++) {
			if (!(path.parts.get(i).equals(this.parts.get(i + offset)))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Return the common path between two paths. The parts of the common path are the parts of this path
	 * which the other path starts with as well. If the types differ, the empty path is returned.
	 * 
	 * @param path   other file path
	 * @return sub path
	 */
	public FilePath getCommonPath(FilePath path) {
		if (getType() != path.getType()) {
			// Paths of different types share no prefix, so the empty path is returned.
			return EMPTY_PATH;
		}
		
		int end = Math.min(path.parts.size(), parts.size());
		int i = 0;
		while ((i < end) && path.parts.get(i).equals(parts.get(i))) i++;

		FilePath fpi = new FilePath(this);
		fpi.parts.remove(i, fpi.parts.size() - i);
		fpi.build();
		return fpi;
	}

	public FilePath relativize(FilePath path, ParentMode parentMode) {
		CheckTools.checkNonNull(parentMode, "parentMode");

		// An empty base relativizes to the other path unchanged, whatever its type.
		if (isEmpty()) {
			return path;
		}

		CheckTools.check(path.type == this.type, "Paths must have same type: {} / {}", this, path);
		// A base of only "." counts as empty parts, so every part of "path" remains.
		IList<String> parts = canonicalizeParts(this.parts);

		int i = 0;
		int end = Math.min(path.parts.size(), parts.size());
		while ((i < end) && path.parts.get(i).equals(parts.get(i))) i++;

		// Parts of the base that are not shared become ".." steps: base "a/b" and path "a/c" give
		// "../c".
		if (i < parts.size()) {
			// Path is not below this path
			if (parentMode == ParentMode.NULL) {
				return null;
			}
			if (parentMode == ParentMode.ERROR) {
				CheckTools.error("Path cannot be relativized: {} / {}", this, path);
			}
		}

		IList<String> newParts = GapList.create();
        for (int j = i; j < parts.size(); j++) {
            newParts.add(PARENT_DIR);
        }
        for (int j = i; j < path.parts.size(); j++) {
            newParts.add(path.parts.get(j));
        }
        FilePath fpi = new FilePath(this);
        // The result is always relative, whatever the types of the two inputs, and so carries no
        // URI parts.
        fpi.type = Type.RELATIVE;
        fpi.uri = null;
        fpi.scheme = null;
        fpi.authority = null;
        fpi.host = null;
        fpi.port = -1;
        fpi.parts = canonicalizeParts(newParts, Type.RELATIVE, true);
		fpi.build();
        return fpi;
	}
	
	public FilePath apply(FilePath path) {
		// A path that is not relative replaces this one, as a full path would when resolved
		// against a directory.
		if (path.type != Type.RELATIVE) {
			return path;
		}

		return doAdd(path);
	}

	/**
	 * Add a path.
	 * In contrast to {@link #apply}, the supplied parameter is always added!
	 *
	 * @param path path to add
	 * @return new path
	 */
	public FilePath add(FilePath path) {
		// Adding to the empty path gives the other path unchanged, even one that is not relative.
		if (isEmpty()) {
			return path;
		}
		if (path.isEmpty()) {
			return this;
		}

		CheckTools.check(path.type == Type.RELATIVE, "path to add must be relative: {}", path);
		return doAdd(path);
	}

	FilePath doAdd(FilePath path) {
		FilePath fpi = new FilePath(this);
		fpi.parts.addAll(path.getParts());
		// Canonicalizing after appending resolves ".." across the join: "a/b" plus "../c" gives
		// "a/c".
		fpi.parts = canonicalizeParts(fpi.parts, type, true);
		fpi.build();
		return fpi;
	}


	public FilePath remove(FilePath path) {
		// Removing the whole path gives the empty path, before the relative check.
		if (path.equals(this)) {
			return EMPTY_PATH;
		}
		CheckTools.check(path.type == Type.RELATIVE, "path to remove must be relative: {}", path);

		IList<String> parts = canonicalizeParts(this.parts);
		IList<String> removeParts = canonicalizeParts(path.parts);

	    int start = parts.size() - removeParts.size();
	    // A suffix that is longer than this path, or that doesn't match, gives null.
	    if (start < 0) return null;
	    for (int i = 0; i < removeParts.size(); i++) {
	        if (!ObjectTools.equals( parts.get(start + i), removeParts.get(i))) return null;
	    }
		FilePath fpi = new FilePath(this);
		fpi.parts.remove(start, fpi.parts.size() - start);
		fpi.build();
		return fpi;
	}

	/**
	 * Return canonicalized file path with "." and ".." parts resolved.
	 * 
	 * @return Path
	 */
	public FilePath canonicalize() {
		return canonicalize(true);
	}

	/**
	 * Return canonicalized file path with "." and ".." parts resolved.
	 *
	 * @param allowParentDir whether to allow parent directory reference
	 * @return Path
	 */
	public FilePath canonicalize(boolean allowParentDir) {
		FilePath fpi = new FilePath(this);
		fpi.parts = canonicalizeParts(this.parts, this.type, allowParentDir);
		fpi.build();
		return fpi;
	}
	
	/**
	 * Return empty parts if the path only consists of the current directory, otherwise the parts unchanged.
	 *
	 * @param parts parts of path to be canonicalized
	 * @return canonicalized path parts
	 */
	IList<String> canonicalizeParts(IList<String> parts) {
		if ((parts.size() == 1) && (parts.get(0).equals(CURRENT_DIR))) {
			return new GapList<String>();
		}
		return parts;
	}
	
	IList<String> canonicalizeParts(IList<String> parts, Type type, boolean allowParentDir) {
		// Zero or one part is returned unchanged, so a lone "." or ".." is kept.
		if (parts.size() <= 1) {
			return parts;
		}
		
		IList<String> parts2 = GapList.create();
		
		// Keep first part for absolute paths
		int minSize = (type == Type.RELATIVE) ? 0 : 1;

		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			if (part.equals(CURRENT_DIR)) {
				// Do nothing
			} else if (part.equals(PARENT_DIR)) {
				// A ".." cancels the previous part unless that is itself "..": "a/../.." keeps one
				// "..".
				if ((parts2.size() > minSize) && (!PARENT_DIR.equals(parts2.peekLast()))) {
					parts2.removeLast();
				} else {
					// Cannot remove any more parent
					if (allowParentDir && (type == Type.RELATIVE)) {
						parts2.add(PARENT_DIR);
					} else {
						// Invalid path!
						throw new IllegalArgumentException("Invalid path: " + this);
					}
				}
			} else {
				parts2.add(part);
			}
		}

		return parts2;
	}
	
	/**
	 * Return path to be used for file transfer or sorting.
	 * 
	 * @return comparable representation of path
	 */
	public String getComparablePath() {
		return PathTools.getComparablePath(getPath());
	}

	//---------------------------------------------------------------------
	// Inherited Methods
	//---------------------------------------------------------------------

	@Override
	public int hashCode() {
		// Equality, hashing and ordering use only the path, so two URIs that differ only in scheme
		// or host are equal.
		return ObjectHelper.implHashCode(this, FilePath::getPath);
	}

	@Override
	public boolean equals(Object that) {
		return ObjectHelper.implEquals(this, that, FilePath::getPath);
	}

	@Override
	public int compareTo(FilePath that) {
		return ObjectHelper.implCompare(this, that, FilePath::getPath);
	}

	@Override
	public String toString() {
		return getLocation();
	}

	//---------------------------------------------------------------------
	// Methods building file path
	//---------------------------------------------------------------------

	/**
	 * Parse uri and fill FilePath
	 * 
	 * @param locator locator to parse
	 */
	void parse(String locator) {
		StringStream ss = new StringStream(locator);
		if (ss.startsWith("/")) {
			// A leading slash before a drive letter, as in "/C:/dir", is treated as a Windows
			// path; the slash is skipped so the drive becomes the first part.
			if ((ss.length() >= 4) && (ss.charAt(2) == ':') && ((ss.charAt(3) == '\\') || (ss.charAt(3) == '/'))) {
				this.type = Type.WINDOWS;
				this.separator = ss.charAt(3);
				// Remove '/' at front of path
				ss.move(1);
			} else {
				this.type = Type.UNIX;
				this.separator = '/';
			}
		} else if (ss.startsWith("\\\\")) {
			this.type = Type.UNC;
			this.separator = '\\';
		} else if ((ss.length() >= 3) && (ss.charAt(1) == ':') && ((ss.charAt(2) == '\\') || (ss.charAt(2) == '/'))) {
			this.type = Type.WINDOWS;
			this.separator = ss.charAt(2);
		} else {
			// Only a colon that comes before any slash marks a scheme, so "a/b:c" stays relative
			// while "http:x" is a URI.
			int pos = ss.indexOfAny(":/");
			if ((pos != -1) && (ss.charAt(pos) == ':')) {
				this.type = Type.URI;
				this.separator = '/';
				// Enhance URI by adding separator if needed
				if ((ss.length() > pos + 1) && (ss.charAt(pos + 1) != this.separator)) {
					locator = ss.substring(0, pos + 1) + this.separator + ss.substring(pos + 1);
				}
				setUri(locator);
				// For URIs only the raw path is split into parts; scheme, authority, query and
				// fragment stay in the uri fields.
				ss = new StringStream(this.uri.getRawPath());
			} else {
				this.type = Type.RELATIVE;
				pos = ss.indexOfAny("/\\");
				// A relative path keeps the first separator it contains, or '/' if it has none.
				this.separator = (pos != -1) ? ss.charAt(pos) : '/';
			}
		}

		// if isNormalized(), replace separator with '/'
		if (isNormalized()) {
			this.separator = '/';
		}
		
		assert this.type != null;
		assert (this.separator == '/') || (this.separator == '\\');
		this.parts = readParts(ss);
	}

	/**
	 * Read all parts of a path. Valid paths:
	 * 
	 * A/B/C/D             relPath
	 * A/B/C/D/            relPath
	 * C:/A/B/C            absPath
	 * /A/B/C/D            absPath
	 * \\\\Host/A/B/C         absPath
	 * \\\\Host/A/B/C/        absPath
	 * 
	 * @param ss stream to read from
	 * @return parts of path
	 */ 
	IList<String> readParts(StringStream ss) {
		IList<String> parts = GapList.create();
		ss.mark();
		for (;;) {
			int c = ss.readChar();
			if (c == -1) {
				int len = ss.markLength();
				if (len > 0) {
					parts.add(ss.marked());
				}
				return parts;
			}
			if (PathTools.isSeparator((char) c)) {
				// The separator character has been read
				int len = ss.markLength();
				int offset = 0;

				// More than one character marked means a name followed by the separator; offset -1
				// drops the separator from the part.
				if (len > 1) {
					// Previous data is a valid part, exclude the separator
					offset = -1;
				} else {
					// Only the separator has been read: a leading separator is kept as root part
					// (with special handling of Windows and UNC roots), later ones are skipped
					assert len == 1;
					// A separator read before any part becomes the root part, so "/a" gives parts
					// "/" and "a".
					if (parts.isEmpty()) {
						// The Windows root check runs on the stream, so the three root characters
						// are consumed and kept as the first part.
						if (isWindowsRoot(ss)) {
							ss.mark();
							ss.move(3);
							offset = -1;
						} else if (isUncRoot(ss)) {
							ss.move(1);
						}
					} else {
						// Any later empty part, as in "a//b", gives offset 1 and is skipped.
						offset = 1;
					}
				}

				// A trailing separator adds no empty part, so "A/B/" and "A/B" have the same
				// parts.
				if (offset <= 0) {
					parts.add(ss.marked(offset));
				}
				
				// Ignore current separator char
				ss.mark();
			}
		}
	}

	/**
	 * Return if str starts with a valid Windows root path (like "C:/").
	 *
	 * @param str stream to check
	 * @return whether stream starts with Windows root
	 */
	public static boolean isWindowsRoot(CharSequence str) {
		return (str.length() >= 3) && (str.charAt(1) == ':') && PathTools.isSeparator(str.charAt(2));
	}

	/**
	 * Return if str starts with a valid UNC path (starting with a backslash).
	 * 
	 * @param str stream to check
	 * @return whether stream starts with UNC path
	 */
	public static boolean isUncRoot(CharSequence str) {
		// Only the first character is checked, so a single backslash at the start is enough.
		return (str.length() >= 2) && (str.charAt(0) == '\\') && (str.charAt(0) == '\\');
	}

	/**
	 * Return if str starts with a valid Unix root path (like "/").
	 * 
	 * @param str stream to check
	 * @return whether stream starts with Unix path
	 */
	public static boolean isUnixRoot(CharSequence str) {
		return (str.length() >= 1) && (str.charAt(0) == '/');
	}

	void setUri(String path) {
		this.uri = NetTools.getUri(path);
		this.scheme = uri.getScheme();
		this.authority = uri.getAuthority();
		this.host = uri.getHost();
		this.port = uri.getPort();
	}

	void build() {
		buildLocation(0, -1, true);
		freezeParts();
	}

	void freezeParts() {
		this.parts = this.parts.unmodifiableList();
	}

	public char getSeparator() {
		return this.separator;
	}
	
	/**
	 * Build path from a given part range.
	 * 
	 * @param startPart first part
	 * @param endPart last part
	 * @param store if result should stored within FilePath object.
	 * @return path
	 */
	String buildPath(int startPart, int endPart, boolean store) {
		StringBuilder buf = new StringBuilder();
		if (endPart == -1) {
			endPart = this.parts.size();
		}
		
		// When the first part is a root such as "/", no separator follows it, so parts "/", "a",
		// "b" give "/a/b" and not "//a/b".
		int startSeparator = PathTools.startsWithSeparator(CollectionTools.get(this.parts, startPart)) ? startPart + 1 : startPart;
		for (int i = startPart; i < endPart; i++) {
			if (i > startSeparator) {
				buf.append(this.separator);
			}
			buf.append(this.parts.get(i));
		}

		// A Windows root alone, such as "C:", needs its separator back so that it reads "C:/" and
		// not a drive-relative "C:".
		if ((this.type == Type.WINDOWS) && (endPart == 1)) {
			// If Windows root, need to append an additional separator
			buf.append(this.separator);
		}
		
		String path = buf.toString();
		if (store) {
			this.path = path;
		}
		return path;
	}
	
	/**
	 * Build location from parts and store results in object.
	 *
	 * @param startPart first part
	 * @param endPart last part
	 * @param store if result should stored within FilePath object.
	 * @return location
	 */
	String buildLocation(int startPart, int endPart, boolean store) {
		StringBuilder buf = new StringBuilder();

		// If URI, add scheme and authority before the path
		if (this.scheme != null) {
			buf.append(this.scheme);
			buf.append(":");
		}

		if (this.authority != null) {
			buf.append("//");
			buf.append(this.authority);
		} else {
			// Host and port are used only when there is no authority, since the authority already
			// contains them.
			if (this.host != null) {
				buf.append(this.host);
			}
			if (this.port != -1) {
				buf.append(":" + this.port);
			}
		}
		String path = buildPath(startPart, endPart, store);
		// A path coming after a scheme or authority is joined with '/' when it has no leading
		// separator of its own.
		if ((buf.length() > 0) && (!PathTools.startsWithSeparator(path))) {
			buf.append('/');
		}
		buf.append(path);
		
		// If URI, add additional field of URI
		if (this.uri != null) {
			if (this.uri.getQuery() != null) {
				buf.append("?" + this.uri.getQuery());
			}
			if (this.uri.getFragment() != null) {
				buf.append("#" + this.uri.getFragment());
			}
		}
		
		String location = buf.toString();
		if (store) {
			this.location = location;
		}
		return location;
	}
	
	boolean endsWithSeparator(StringBuilder buf) {
		if (buf.length() > 0) {
			char c = buf.charAt(buf.length() - 1);
			return PathTools.isSeparator(c);
		}
		return false;
	}

}
