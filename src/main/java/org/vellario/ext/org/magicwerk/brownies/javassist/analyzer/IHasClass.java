package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element of an application which belongs to a class.
 */
public interface IHasClass extends IHasPackage, ClassMember {
}
