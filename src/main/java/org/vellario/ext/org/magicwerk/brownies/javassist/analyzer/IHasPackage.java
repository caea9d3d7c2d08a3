package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element of an application which belongs to a package.
 */
public interface IHasPackage extends IHasModule, PackageMember {
}
