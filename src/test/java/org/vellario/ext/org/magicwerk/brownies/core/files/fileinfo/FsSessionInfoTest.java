/*
 * Checks a cache of file system entry info over one session root. It covers lookup by path with
 * identity of the cached objects, refreshing of stale directory listings, and named properties
 * that come from built-in or added factories. A fresh temp tree and session are built before each
 * test and deleted after it, because testStale writes a file and the property test adds factories
 * and starts a session on the shared info object.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileLister;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IEntry;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryPropertiesFactory;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryPropertyFactory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filesystem.FsSession;

public class FsSessionInfoTest {

	Path root;
	String dir;
	FsSessionInfo si;

	/**
	 * Creates a.txt, sub/c.txt and sub/deep below a temp dir and a session with this dir as root.
	 */
	@BeforeMethod
	public void setUp() throws IOException {
		root = Files.createTempDirectory("session");
		Files.createDirectories(root.resolve("sub/deep"));
		Files.writeString(root.resolve("a.txt"), "aaa");
		Files.writeString(root.resolve("sub/c.txt"), "c");
		dir = root.toString();
		si = new FsSessionInfo();
		// The session's root entry is registered so that the paths built below dir can be
		// resolved.
		si.addRoot(new FsSession(dir).getRoot());
	}

	@AfterMethod
	public void tearDown() {
		new FileLister.FileListerDelete(f -> f.delete()).setDir(FilePath.of(dir)).delete();
	}

	String path(String name) {
		// Builds the path with the platform separator, the same form in which dir itself is held.
		return new File(dir, name).getPath();
	}

	@Test
	public void testLookup() {
		assertEquals(si.getRoots().get(0).getPath(), dir);
		assertEquals(si.getType(dir), IEntry.Type.DIRECTORY);
		assertEquals(si.getType(path("a.txt")), IEntry.Type.FILE);
		// An unknown path gives null from getType, while getEntry below throws for it.
		assertNull(si.getType(path("none")));

		FsDirectoryInfo di = si.getDirectory(dir);
		// Repeated lookups return the same cached object, and a directory's listing holds the very
		// objects that getFile and getEntry return.
		assertSame(si.getDirectory(dir), di);
		assertEquals(di.list().stream().map(IEntry::getName).toList(), List.of("a.txt", "sub"));
		FsFileInfo fi = si.getFile(path("a.txt"));
		assertSame(si.getFile(path("a.txt")), fi);
		assertSame(si.getEntry(path("a.txt")), fi);
		assertSame(di.list().get(0), fi);
		assertSame(si.getDirectory(dir), di);
		// The size is the byte count of the written text aaa.
		assertEquals(fi.getSize(), 3);

		FsEntryInfo ci = si.getEntry(path("sub/c.txt"));
		assertEquals(ci.getType(), IEntry.Type.FILE);
		// A child's parent is the same object as the cached info for its directory.
		assertSame(ci.getParent(), si.getDirectory(path("sub")));
		assertSame(si.getEntry(path("sub/deep")), si.getDirectory(path("sub/deep")));
		expectThrows(IllegalArgumentException.class, () -> si.getEntry(path("none")));
	}

	@Test
	public void testStale() throws Exception {
		FsDirectoryInfo di = si.getDirectory(dir);
		// The listing is cached, so a file written afterwards is not seen at first; after a stale
		// age of 50 and a 100 ms wait, the next list call reads the directory again and finds
		// b.txt.
		assertEquals(di.list().size(), 2);
		Files.writeString(root.resolve("b.txt"), "b");
		assertEquals(di.list().size(), 2);
		si.setStaleAge(50);
		Thread.sleep(100);
		assertEquals(di.list().size(), 3);
		// -1 is accepted for the stale age, while -2 is rejected.
		si.setStaleAge(-1);
		expectThrows(IllegalArgumentException.class, () -> si.setStaleAge(-2));

		// Removing a path drops its cached info, so the next lookup builds a new object.
		si.remove(dir);
		assertNotSame(si.getDirectory(dir), di);
	}

	@Test
	public void testProperties() {
		FsDirectoryInfo di = si.getDirectory(dir);
		FsFileInfo fi = si.getFile(path("a.txt"));
		// Built-in properties give the entry count, the count of directories among the entries,
		// the file size as a long and the modification date; an unknown name gives null.
		assertEquals(di.getValue("numEntries"), 2);
		assertEquals(di.getValue("numDirs"), 1);
		assertEquals(fi.getValue("size"), 3L);
		assertEquals(fi.getValue("dateModified"), fi.getLastModifiedDate());
		assertNull(fi.getValue("none"));

		// Added factories compute their value on demand from the entry they are asked for.
		si.addPropertyFactory(new EntryPropertyFactory("upper", e -> e.getName().toUpperCase()));
		// a property which needs itself gets null instead of recursing
		si.addPropertyFactory(new EntryPropertyFactory("self", e -> "" + e.getValue("self")));
		// One factory can set several values at once; it declares their names so that a lookup of
		// p1 or p2 reaches it.
		si.addPropertyFactory(new EntryPropertiesFactory(e -> {
			e.setValue("p1", 1);
			e.setValue("p2", 2);
		}, "p1", "p2"));
		assertEquals(fi.getValue("upper"), "A.TXT");
		// The self property reads itself, gets null and appends it to an empty string, giving the
		// text null.
		assertEquals(fi.getValue("self"), "null");
		assertEquals(fi.getValue("p2"), 2);
		// A name already served by a built-in property cannot be registered again.
		expectThrows(IllegalArgumentException.class, () -> si.addPropertyFactory(new EntryPropertyFactory("size", e -> 0)));

		// data set during a session is released at its end
		si.addPropertyFactory(new EntryPropertyFactory("data", e -> "content"));
		// start and end have to alternate: a second start, or an end without a start, throws; the
		// value computed during the session is gone after end.
		si.start();
		expectThrows(IllegalArgumentException.class, si::start);
		assertEquals(fi.getValue("data"), "content");
		si.end();
		assertNull(fi.getValue("data"));
		expectThrows(IllegalArgumentException.class, si::end);
	}
}
