package org.vellario.ext.org.magicwerk.brownies.core.files;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;

/**
 * Deletes a single file or (empty) directory.
 */
@FunctionalInterface
public interface DeleteFile {

	/**
	 * Deletes the file or directory.
	 */
	void deleteFile(TFile file);
}
