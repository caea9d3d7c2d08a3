package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/**
 * Resolves the file set of a {@link FileLister} against its directory:
 * <ul>
 * <li>a file set without glob pattern naming an existing directory lists the contents of this directory (no
 * recursion)</li>
 * <li>a file set with a glob pattern (e.g. "src/*&#47;*.java") lists the directory before the first part with
 * a pattern, adding the entries whose relative path matches the pattern. Directories are entered up to the depth of
 * the pattern, or always if the pattern contains "**".</li>
 * <li>otherwise the file set names a single file and there are no filters</li>
 * </ul>
 */
class FileListerSetHelper {

	/** Directory to list */
	FilePath path;
	Predicate<FileInfo> enterFilter;
	Predicate<FileInfo> addFilter;

	FileListerSetHelper(FilePath dir, String fileSet) {
		FilePath set = FilePath.of(fileSet);
		IList<String> parts = set.getParts();
		int i = 0;
		// i ends at the first part holding a pattern character, or at the number of parts if there
		// is none.
		while (i < parts.size() && !isPattern(parts.get(i))) {
			i++;
		}
		path = resolve(dir, set.getLeftPaths(i));
		// Without a pattern, the filters are set only if the path is a directory. Otherwise both
		// stay null and hasFilters is false.
		if (i == parts.size()) {
			if (new File(path.getFilePath()).isDirectory()) {
				// Denying enter lists only the directory contents, without recursion.
				enterFilter = Predicates.deny();
				addFilter = Predicates.allow();
			}
		} else {
			int depth = parts.size() - i;
			String glob = set.getRightPaths(depth);
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
			// The glob is matched against the path relative to the listed directory, not the full
			// path.
			addFilter = fi -> matcher.matches(Paths.get(path.relativize(fi.getPath()).getPath()));
			// With depth 2, entries with fewer sub paths than 2 are entered, deeper ones are not.
			// "**" removes the limit.
			enterFilter = fi -> glob.contains("**") || path.relativize(fi.getPath()).getNumSubPaths() < depth;
		}
	}

	static boolean isPattern(String part) {
		// Any of * ? [ { marks a part as a pattern, e.g. "*.java" but not "src".
		return part.chars().anyMatch(c -> "*?[{".indexOf(c) != -1);
	}

	static FilePath resolve(FilePath dir, String path) {
		if (dir == null) {
			// Without a directory, a set starting with a pattern, such as "*.java", lists ".".
			return FilePath.of(path.isEmpty() ? "." : path);
		}
		// With no parts before the pattern, the directory itself is listed.
		return path.isEmpty() ? dir : dir.get(path);
	}

	/**
	 * Returns whether the file set is given by the filters and not by a single file.
	 */
	boolean hasFilters() {
		return enterFilter != null;
	}
}
