package org.vellario.ext.org.magicwerk.brownies.core.classloader;

/**
 * Finds resources like class files by their relative path, e.g. "a/b/C.class".
 */
public interface ResourceLoader {

	/**
	 * Returns the resource with the relative path, null if it is not found.
	 */
	ClassPathResource getResource(String resource);
}
