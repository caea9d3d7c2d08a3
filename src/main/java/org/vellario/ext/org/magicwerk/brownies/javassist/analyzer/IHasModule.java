package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element of an application which belongs to a module.
 */
public interface IHasModule extends IHasApplication, ModuleMember {
}
