/*
 * Checks a directory lister against one temporary tree that is built once per class. It covers
 * flat and recursive listings in several output forms, add and enter filters, file-set patterns,
 * errors for bad start directories, zip archives read as directories, parallel walks and recursive
 * deletion. setUp creates the shared tree and tearDown deletes it with the lister's own delete
 * helper, so the tests only read it. testDelete is the exception and builds and removes its own
 * copies. Most tests start from lister(), which walks sequentially; testParallel and testArchive
 * switch parallel walking on to check that it gives the same result.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.FileException;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo.FileType;

public class FileListerTest {

	/**
	 * Expected full recursive listing of createTree's tree: names ascending, with each directory
	 * followed by its contents. Both testList and testParallel compare against it, so it has to
	 * change whenever createTree does.
	 */
	static final List<String> ALL = List.of("a.txt", "b.log", "empty", "sub", "sub/c.txt", "sub/deep", "sub/deep/d.txt", "z.zip");

	/**
	 * Temp root shared by every test in the class; dir holds its string form, which is what setDir
	 * is given here.
	 */
	Path root;
	String dir;

	/**
	 * Creates the tree a.txt, b.log, empty/, sub/c.txt, sub/deep/d.txt, z.zip (with e.txt, inner/f.txt) below root.
	 */
	static Path createTree() throws IOException {
		// A new temp directory on each call lets testDelete build and destroy its own copies
		// without touching the shared tree.
		Path root = Files.createTempDirectory("lister");
		Files.createDirectories(root.resolve("sub/deep"));
		Files.createDirectories(root.resolve("empty"));
		for (String file : List.of("a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt")) {
			// Each file's content is its own relative path, so testList can check that the text
			// read back for a.txt equals "a.txt".
			Files.writeString(root.resolve(file), file);
		}
		// The zip has no separate entry for the folder inner, only inner/f.txt, yet testArchive
		// expects inner to show up as a directory.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root.resolve("z.zip").toFile()))) {
			for (String entry : List.of("e.txt", "inner/f.txt")) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
		return root;
	}

	@BeforeClass
	public void setUp() throws IOException {
		root = createTree();
		dir = root.toString();
	}

	@AfterClass
	public void tearDown() {
		// The callback ignores the boolean that File.delete returns, so leftovers do not fail the
		// class; testDelete asserts it instead.
		new FileLister.FileListerDelete(f -> f.delete()).setDir(FilePath.of(dir)).delete();
	}

	FileLister lister() {
		return new FileLister().setDir(dir).setUseParallel(false);
	}

	@Test
	public void testList() {
		// A non-recursive walk returns only the top level, directories included.
		assertEquals(lister().listRelativePaths(), List.of("a.txt", "b.log", "empty", "sub", "z.zip"));
		assertEquals(lister().setRecursive(true).listRelativePaths(), ALL);
		// maxLevel 2 keeps sub/c.txt and sub/deep, which are two levels down, but drops
		// sub/deep/d.txt at level three.
		assertEquals(lister().setRecursive(true).setMaxLevel(2).listRelativePaths(), List.of("a.txt", "b.log", "empty", "sub", "sub/c.txt", "sub/deep", "z.zip"));
		// setFilesOnly and setDirsOnly limit what is added, not what is entered, so c.txt and
		// d.txt are still found inside directories; z.zip counts as a file because archives are
		// not opened here.
		assertEquals(lister().setRecursive(true).setFilesOnly().listNames(), List.of("a.txt", "b.log", "c.txt", "d.txt", "z.zip"));
		assertEquals(lister().setRecursive(true).setDirsOnly().listNames(), List.of("empty", "sub", "deep"));
		// the mode can be set from outside the package
		assertTrue(Modifier.isPublic(FileLister.AddMode.class.getModifiers()));
		assertEquals(lister().listPaths().get(0), root.resolve("a.txt").toString());
		// Index 3 is sub, because the top level comes back as a.txt, b.log, empty, sub, z.zip.
		assertEquals(lister().listFilePaths().get(3), FilePath.of(dir).get("sub"));

		// The provider reports every entry as text, so file contents are loaded for files while
		// the empty directory at index 2 gets null data.
		IList<FileInfo> infos = lister().setFileTypeProvider(fi -> TextData.Type.TEXT).listFileInfos();
		assertEquals(infos.map(FileInfo::getType), List.of(FileType.FILE, FileType.FILE, FileType.DIRECTORY, FileType.DIRECTORY, FileType.FILE));
		assertEquals(infos.get(0).getData().getText(), "a.txt");
		assertNull(infos.get(2).getData());

		// The root node holds the start directory itself and children are keyed by name; child 3
		// is sub, its child 1 is deep, and deep's first child is d.txt.
		MapTree<String, FileInfo> tree = lister().setRecursive(true).listTree();
		assertEquals(tree.getValue().getPath(), FilePath.of(dir));
		assertEquals(tree.getChildNodes().map(MapTree::getKey), List.of("a.txt", "b.log", "empty", "sub", "z.zip"));
		assertEquals(tree.getChildNodes().get(3).getChildNodes().get(1).getFirstChild().getValue().getName(), "d.txt");
	}

	@Test
	public void testFilters() {
		// The add filter keeps only .txt names, so no directory is added; the enter filter skips
		// deep, so d.txt is never reached although it would pass the add filter.
		FileLister fl = lister().setRecursive(true).setAddFilter(fi -> fi.getName().endsWith(".txt")).setEnterFilter(fi -> !fi.getName().equals("deep"));
		assertEquals(fl.listRelativePaths(), List.of("a.txt", "sub/c.txt"));
		// The cap stops adding after 3 of the 8 entries a full walk gives.
		assertEquals(lister().setRecursive(true).setMaxAddFiles(3).listNames().size(), 3);

		// A file set that names a directory lists that directory's direct contents, and turning on
		// recursion does not add sub/deep/d.txt.
		assertEquals(lister().setFileSet("sub").listRelativePaths(), List.of("sub/c.txt", "sub/deep"));
		assertEquals(lister().setRecursive(true).setFileSet("sub").listRelativePaths(), List.of("sub/c.txt", "sub/deep"));
		assertEquals(lister().setFileSet("*.txt").listRelativePaths(), List.of("a.txt"));
		assertEquals(lister().setFileSet("*/*.txt").listRelativePaths(), List.of("sub/c.txt"));
		assertEquals(lister().setFileSet("**/*.txt").listRelativePaths(), List.of("sub/c.txt", "sub/deep/d.txt"));
		assertEquals(lister().setFileSet("b.log").listRelativePaths(), List.of("b.log"));
		// A pattern that matches nothing gives an empty list, not an error.
		assertEquals(lister().setFileSet("none.txt").listRelativePaths(), List.of());

		// missing directories of the file set are filled in the tree
		MapTree<String, FileInfo> tree = lister().setFileSet("sub/deep/*.txt").listTree();
		// The root node is still the start directory, although the pattern begins two levels below
		// it; sub and deep are filled in as directory nodes on the way to d.txt.
		assertEquals(tree.getValue().getPath(), FilePath.of(dir));
		MapTree<String, FileInfo> sub = tree.getFirstChild();
		assertEquals(sub.getValue().getType(), FileType.DIRECTORY);
		assertEquals(sub.getFirstChild().getFirstChild().getKey(), "d.txt");
	}

	@Test
	public void testMissingDir() {
		// A missing start directory and a start path that is a file each raise a FileException
		// with their own code in the message; setIgnoreExistError turns the missing case into an
		// empty list.
		FileException e = expectThrows(FileException.class, () -> new FileLister().setDir(dir + "/none").listNames());
		assertTrue(e.getMessage().contains("DIRECTORY_DOES_NOT_EXIST"), e.getMessage());
		e = expectThrows(FileException.class, () -> new FileLister().setDir(dir + "/a.txt").listNames());
		assertTrue(e.getMessage().contains("DIRECTORY_IS_FILE"), e.getMessage());
		assertEquals(new FileLister().setDir(dir + "/none").setIgnoreExistError(true).listNames(), List.of());
	}

	@Test
	public void testArchive() {
		// Both walk modes have to put the archive entries at the same positions.
		for (boolean parallel : new boolean[] { false, true }) {
			FileLister fl = lister().setRecursive(true).setArchiveAsDir(true).setUseParallel(parallel);
			IList<FileInfo> infos = fl.listFileInfos();
			// Indexes 7 to 10 follow the seven entries that precede z.zip in ALL; with archives
			// read as directories, the zip's entries come right after it, under paths beginning
			// z.zip/.
			assertEquals(infos.map(fi -> FilePath.of(dir).relativize(fi.getPath()).getPath()).subList(7, 11), List.of("z.zip", "z.zip/e.txt", "z.zip/inner", "z.zip/inner/f.txt"));
			assertEquals(infos.get(7).getType(), FileType.ARCHIVE);
			assertEquals(infos.get(9).getType(), FileType.DIRECTORY);
		}
		// When setDir points at the zip itself, its entries are listed even without
		// setArchiveAsDir.
		assertEquals(new FileLister().setDir(dir + "/z.zip").setRecursive(true).listRelativePaths(), List.of("e.txt", "inner", "inner/f.txt"));
		// Without setArchiveAsDir, z.zip at index 7 is typed as a plain file.
		assertEquals(new FileLister().setDir(dir).setRecursive(true).listFileInfos().get(7).getType(), FileType.FILE);
	}

	@Test
	public void testParallel() {
		FileLister fl = new FileLister().setDir(dir).setRecursive(true).setUseParallel(true);
		assertEquals(fl.listRelativePaths(), ALL);
		// The counters are read after the walk: 5 files plus 3 directories added makes the 8
		// entries of ALL.
		assertEquals(fl.getFileAdded(), 5);
		assertEquals(fl.getDirAdded(), 3);
		assertEquals(fl.getDirEntered(), 3);
		// a walk that fails is not taken as a complete listing
		expectThrows(IllegalStateException.class, () -> new FileLister().setDir(dir).setRecursive(true).setUseParallel(true)
				.setAddFilter(f -> { throw new IllegalStateException(); }).listRelativePaths());
		// listing again sequentially with the same lister
		assertEquals(fl.setUseParallel(false).setRecursive(true).listRelativePaths(), ALL);
	}

	@Test
	public void testDelete() throws IOException {
		// Each pass builds its own tree, because the root is deleted as well, which the exists
		// check shows. The callback asserts that every delete succeeds; File.delete fails on a
		// non-empty directory, so contents have to be removed before their directory in both the
		// sequential and the parallel mode.
		for (boolean parallel : new boolean[] { false, true }) {
			Path tree = createTree();
			FileLister.FileListerDelete delete = new FileLister.FileListerDelete(f -> assertTrue(f.delete(), "delete " + f));
			delete.impl.setUseParallel(parallel);
			delete.setDir(FilePath.of(tree.toString())).delete();
			assertFalse(Files.exists(tree));
		}
	}
}
