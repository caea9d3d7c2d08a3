package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * A list of class path resources.
 */
public class ClassPathResources extends GapList<ClassPathResource> {
}
