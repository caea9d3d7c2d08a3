package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * A module of an application: a directory or archive holding classes, resources or sources.
 */
public interface IApplicationModule extends IApplicationFile, IHasApplication {
}
