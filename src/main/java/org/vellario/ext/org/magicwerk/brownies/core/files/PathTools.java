package org.vellario.ext.org.magicwerk.brownies.core.files;

import org.vellario.ext.org.magicwerk.brownies.core.SystemTools;

/**
 * Tools for paths given as strings. Both '/' and '\' are accepted as separators.
 */
public class PathTools {

	/**
	 * Returns whether the character is a file separator.
	 */
	public static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}

	/**
	 * Returns whether the path starts with a file separator (false for null).
	 */
	public static boolean startsWithSeparator(String path) {
		// The empty check comes first, as charAt(0) would throw on "".
		return path != null && !path.isEmpty() && isSeparator(path.charAt(0));
	}

	/**
	 * Returns the file separator used by the operating system.
	 */
	public static char getFileSeparator(SystemTools.Os os) {
		return (os == SystemTools.Os.WINDOWS) ? '\\' : '/';
	}

	/**
	 * Returns the path with all separators replaced by the separator.
	 */
	public static String getPlatformPath(String path, char separator) {
		// Both replacements run, so mixed separators all become separator, e.g. "a\b/c" with '/'
		// gives "a/b/c".
		return path.replace('/', separator).replace('\\', separator);
	}

	/**
	 * Returns the path used for sorting and transfer, i.e. with '/' as separator.
	 */
	public static String getComparablePath(String path) {
		return getPlatformPath(path, '/');
	}

	/**
	 * Joins the paths with '/', so that there is one separator between each of them.
	 */
	public static String getPath(String... paths) {
		StringBuilder buf = new StringBuilder();
		for (String path : paths) {
			// Nothing is added before the first path, so its leading separator, or the lack of
			// one, is kept.
			if (buf.length() > 0) {
				boolean sep = isSeparator(buf.charAt(buf.length() - 1));
				// Only one separator is dropped: "a/" and "/b" give "a/b", but "a/" and "//b" give
				// "a//b".
				if (sep && startsWithSeparator(path)) {
					path = path.substring(1);
				} else if (!sep && !startsWithSeparator(path)) {
					buf.append('/');
				}
			}
			buf.append(path);
		}
		return buf.toString();
	}

	/**
	 * Returns the name without leading and trailing separators.
	 */
	public static String removeSeparators(String name) {
		int start = 0;
		int end = name.length();
		// For a name made only of separators both loops meet and the result is "".
		while (start < end && isSeparator(name.charAt(start))) {
			start++;
		}
		while (end > start && isSeparator(name.charAt(end - 1))) {
			end--;
		}
		return name.substring(start, end);
	}

	/**
	 * Returns the name of the path, i.e. the part after the last separator.
	 */
	public static String getName(String path) {
		// Without separator lastSeparator is -1 and the whole path is returned; a trailing
		// separator gives "".
		return path.substring(lastSeparator(path) + 1);
	}

	/**
	 * Returns the directory of the path, i.e. the part before the last separator (the separator itself for a root),
	 * null if the path has no separator.
	 */
	public static String getDir(String path) {
		int pos = lastSeparator(path);
		// Math.max keeps the separator of a root: "/a" and "/" give "/", "a/b" gives "a".
		return (pos == -1) ? null : path.substring(0, Math.max(pos, 1));
	}

	static int lastSeparator(String path) {
		// Both separators are searched since paths may mix them; -1 if there is neither.
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * Returns the name without its suffix, e.g. "file" for "file.txt".
	 */
	public static String getNameBase(String name) {
		// Only the last dot counts: "a.tar.gz" gives "a.tar", and ".txt" gives "".
		int pos = name.lastIndexOf('.');
		return (pos == -1) ? name : name.substring(0, pos);
	}

	/**
	 * Returns the suffix of the name without the dot, e.g. "txt" for "file.txt", or "" if there is none.
	 */
	public static String getNameSuffix(String name) {
		int pos = name.lastIndexOf('.');
		// Expects a name, not a path: a dot in a directory part would also be found. E.g. "file."
		// gives "".
		return (pos == -1) ? "" : name.substring(pos + 1);
	}

	/**
	 * Returns whether the path is a local path (see {@link FilePath#isLocal()}).
	 */
	public static boolean isLocalPath(String path) {
		return FilePath.of(path).isLocal();
	}
}
