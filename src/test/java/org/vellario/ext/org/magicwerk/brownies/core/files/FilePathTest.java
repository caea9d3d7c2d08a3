/*
 * Checks parsing and building of paths. It covers how Windows, UNC, Unix, relative and URI strings
 * are split into parts and written back with forward slashes, and how parents, children, relative,
 * added and common paths are derived. It also covers equality, ordering and Java serialization.
 * The check helper parses the input once and compares the type, parts, full path, directory and
 * name, using the input as the failure message.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;
import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.SystemTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath.ParentMode;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath.Type;

public class FilePathTest {

	static void check(String str, Type type, List<String> parts, String path, String dir, String name) {
		FilePath fp = FilePath.of(str);
		assertEquals(fp.getType(), type, str);
		assertEquals(fp.getParts(), parts, str);
		assertEquals(fp.getPath(), path, str);
		assertEquals(fp.getDirectory(), dir, str);
		assertEquals(fp.getName(), name, str);
	}

	@Test
	public void testParse() {
		check("C:\\Windows\\x.dll", Type.WINDOWS, List.of("C:", "Windows", "x.dll"), "C:/Windows/x.dll", "C:/Windows", "x.dll");
		// A drive root is a single part with no directory, and its name is the drive itself.
		check("C:\\", Type.WINDOWS, List.of("C:"), "C:/", null, "C:");
		// A slash in front of a drive letter is dropped, and the directory of a drive-level entry
		// keeps its trailing slash as C:/.
		check("/C:/dir", Type.WINDOWS, List.of("C:", "dir"), "C:/dir", "C:/", "dir");
		// The UNC prefix is a part of its own and is written back with no slash after it.
		check("\\\\host\\share\\f", Type.UNC, List.of("\\\\", "host", "share", "f"), "\\\\host/share/f", "\\\\host/share", "f");
		// A trailing slash is dropped, and the root slash is a part of its own.
		check("/var/log/", Type.UNIX, List.of("/", "var", "log"), "/var/log", "/var", "log");
		check("/", Type.UNIX, List.of("/"), "/", null, "/");
		// Double slashes collapse into one; only the last dot separates the suffix, as the
		// b.tar.gz checks below show.
		check("a//b.tar.gz", Type.RELATIVE, List.of("a", "b.tar.gz"), "a/b.tar.gz", "a", "b.tar.gz");
		// The empty string is a relative path with no parts and a null directory.
		check("", Type.RELATIVE, List.of(), "", null, "");
		// Only the path component of a URI becomes parts; the full text, with query and fragment,
		// stays available through getLocation.
		check("http://host:80/a/b?q=1#f", Type.URI, List.of("/", "a", "b"), "/a/b", "/a", "b");
		// a single character after the scheme is a URI path too
		check("http:x", Type.URI, List.of("/", "x"), "/x", "/", "x");

		FilePath uri = FilePath.of("http://host:80/a/b?q=1#f");
		assertEquals(uri.getLocation(), "http://host:80/a/b?q=1#f");
		assertEquals(uri.getHost(), "host");
		assertEquals(uri.getPort(), 80);
		assertFalse(uri.isLocal());
		// getFilePath throws for a non-file URI but returns the plain path for a file URI.
		expectThrows(IllegalArgumentException.class, uri::getFilePath);
		assertEquals(FilePath.of("file:/tmp/a").getFilePath(), "/tmp/a");
		assertEquals(FilePath.of("file:///C:/dir").getParts(), List.of("C:", "dir"));

		FilePath fp = FilePath.of("dir", "b.tar.gz");
		assertEquals(fp.getPath(), "dir/b.tar.gz");
		assertEquals(fp.getNameBase(), "b.tar");
		assertEquals(fp.getNameSuffix(), "gz");
	}

	@Test
	public void testBuild() {
		FilePath fp = FilePath.of("/a/b/c");
		assertEquals(fp.getParent().getPath(), "/a/b");
		// getParent(n) goes up n levels: three steps from /a/b/c reach the root and four give
		// null, as does the parent of a single relative name.
		assertEquals(fp.getParent(3).getPath(), "/");
		assertNull(fp.getParent(4));
		assertNull(FilePath.of("a").getParent());
		assertEquals(fp.get("d/").getPath(), "/a/b/c/d");
		assertEquals(fp.get("x", "y").getPath(), "/a/b/c/x/y");
		assertEquals(fp.getSibling("e").getPath(), "/a/b/e");
		// getLeftPaths(2) keeps the first two parts, root and a, and getRightPaths(2) the last
		// two; a drive part keeps its trailing slash.
		assertEquals(fp.getLeftPaths(2), "/a");
		assertEquals(fp.getRightPaths(2), "b/c");
		assertEquals(FilePath.of("C:/x").getLeftPaths(1), "C:/");

		// Dot parts are resolved during parsing; .. steps that cannot be resolved stay at the
		// front of a relative path, but going above an absolute root throws.
		assertEquals(FilePath.of("a/./b/../c").getPath(), "a/c");
		assertEquals(FilePath.of("a/../../b").getPath(), "../b");
		expectThrows(IllegalArgumentException.class, () -> FilePath.of("/a/../.."));
		// With no process modes the raw string is kept; canonicalize then resolves the dot but
		// keeps backslashes, and normalize also turns them into slashes.
		FilePath raw = FilePath.of(EnumSet.noneOf(FilePath.ProcessMode.class), "a\\.\\b");
		assertEquals(raw.getPath(), "a\\.\\b");
		assertEquals(raw.canonicalize().getPath(), "a\\b");
		assertEquals(raw.normalize().getPath(), "a/b");
		assertEquals(FilePath.of("a/b").getPlatformPath(SystemTools.Os.WINDOWS), "a\\b");

		FilePath other = FilePath.of("/a/x/y");
		// From /a/b/c to /a/x/y the common prefix is /a, so two .. steps are needed; ParentMode
		// decides whether such steps are returned, give null or throw. A relative argument against
		// an absolute base throws.
		assertEquals(fp.relativize(other).getPath(), "../../x/y");
		assertNull(fp.relativize(other, ParentMode.NULL));
		expectThrows(IllegalArgumentException.class, () -> fp.relativize(other, ParentMode.ERROR));
		expectThrows(IllegalArgumentException.class, () -> fp.relativize(FilePath.of("x")));
		// A path relativized against itself is the shared empty path constant.
		assertEquals(fp.relativize(fp), FilePath.EMPTY_PATH);
		// a relative result carries no URI parts
		FilePath rel = FilePath.of("http://h/a/b").relativize(FilePath.of("http://h/a/c/d"));
		assertEquals(rel.getLocation(), "../c/d");
		assertNull(rel.getHost());
		// add resolves a relative path against this one, here ../d to /a/b/d, and rejects an
		// absolute one, while apply returns an absolute argument as it is.
		assertEquals(fp.add(FilePath.of("../d")).getPath(), "/a/b/d");
		expectThrows(IllegalArgumentException.class, () -> fp.add(other));
		assertEquals(fp.apply(other), other);
		assertEquals(fp.apply(FilePath.of("d")).getPath(), "/a/b/c/d");
		// remove strips a matching tail of parts and returns null when the tail does not match.
		assertEquals(fp.remove(FilePath.of("b/c")).getPath(), "/a");
		assertNull(fp.remove(FilePath.of("x/c")));
		// Paths with different roots share only the empty path.
		assertEquals(fp.getCommonPath(other).getPath(), "/a");
		assertEquals(fp.getCommonPath(FilePath.of("a")), FilePath.EMPTY_PATH);

		// Matching works on whole parts and the root slash counts, so /a/b/c does not start with
		// relative a; contains finds a run of consecutive parts anywhere.
		assertTrue(fp.startsWith(FilePath.of("/a")));
		assertFalse(fp.startsWith(FilePath.of("a")));
		assertTrue(fp.endsWith(FilePath.of("b/c")));
		assertTrue(fp.contains(FilePath.of("a/b")));
		assertFalse(fp.contains(FilePath.of("a/c")));
	}

	@Test
	public void testCompare() throws Exception {
		// Equality and hash code work on the processed path, so backslashes and dot parts make no
		// difference, but letter case does.
		assertEquals(FilePath.of("a\\b"), FilePath.of("a/./b"));
		assertEquals(FilePath.of("a\\b").hashCode(), FilePath.of("a/b").hashCode());
		// Ordering compares part by part: /b sorts after /a/c because b follows a at the first
		// part that differs.
		assertTrue(FilePath.of("/a/b").compareTo(FilePath.of("/a/c")) < 0);
		assertTrue(FilePath.of("/b").compareTo(FilePath.of("/a/c")) > 0);
		assertFalse(FilePath.of("a/b").equals(FilePath.of("a/B")));

		// serializable
		FilePath uri = FilePath.of("http://h/a");
		// A URI path survives a Java serialization round trip and stays equal.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(uri);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(in.readObject(), uri);
		}
	}
}
