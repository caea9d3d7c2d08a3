package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassTools;

/**
 * Finds resources and class files with its resource loaders, asked in turn.
 */
public class ClassPathLoader {

	final IList<ResourceLoader> resourceLoaders = GapList.create();

	/**
	 * Returns the resource loaders, which may be changed.
	 */
	public IList<ResourceLoader> getResourceLoaders() {
		return resourceLoaders;
	}

	/**
	 * Returns the resource from the first loader finding it, null if none does.
	 */
	public ClassPathResource getResource(String resource) {
		// The order of the loaders decides which result wins when several find the resource.
		for (ResourceLoader rl : resourceLoaders) {
			ClassPathResource cpr = rl.getResource(resource);
			if (cpr != null) {
				return cpr;
			}
		}
		return null;
	}

	/**
	 * Returns the class file of the class, null if it is not found.
	 */
	public ClassPathResource getClassFile(String className) {
		// The class name is converted to the path of its class file first.
		return getResource(ClassTools.getClassFileFromClass(className));
	}
}
