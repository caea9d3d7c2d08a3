/*
 * Checks how the change from a source to a target file path is classified and described: no
 * change, new name, new directory, or both. The target directory is shown relative to the source
 * directory or, for absolute paths, in the absolute form when that is not longer.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import static org.testng.Assert.assertEquals;

import java.nio.file.Paths;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePathMapInfo.Operation;

public class FilePathMapInfoTest {

	static void check(String src, String tgt, Operation op, String desc) {
		FilePathMapInfo info = new FilePathMapInfo(FilePath.of(src), FilePath.of(tgt));
		assertEquals(info.getOperation(), op, src + " -> " + tgt);
		assertEquals(info.getOperationDescription(), desc, src + " -> " + tgt);
	}

	@Test
	public void testOperation() {
		check("a/b.txt", "a/b.txt", Operation.NoChange, "No change");
		check("a/b.txt", "a/c.txt", Operation.Renamed, "Renamed to c.txt");
		// The move is described from the source directory: going from a to c reads ../c.
		check("a/b.txt", "c/b.txt", Operation.Moved, "Moved to ../c");
		check("b.txt", "a/b.txt", Operation.Moved, "Moved to a");
		check("a/b.txt", "c/d.txt", Operation.RenamedAndMoved, "Moved to ../c, renamed to d.txt");
		// an absolute target directory is shown if it is not longer than the relative one
		check("/x/a/b.txt", "/y/b.txt", Operation.Moved, "Moved to /y");
		// The target lies below the source directory, so the relative form c is used instead of
		// the longer /x/a/c.
		check("/x/a/b.txt", "/x/a/c/b.txt", Operation.Moved, "Moved to c");
		// a bare file name is in the current directory
		String cwd = FilePath.of(Paths.get("").toAbsolutePath()).getPath();
		// The source is made absolute in the working directory; a bare target name then sits one
		// level above a, which reads as a move to ..
		check(cwd + "/a/b.txt", "b.txt", Operation.Moved, "Moved to ..");
	}
}
