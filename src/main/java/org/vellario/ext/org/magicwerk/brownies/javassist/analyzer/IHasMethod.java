package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element of an application which belongs to a method.
 */
public interface IHasMethod extends IHasClass, MethodMember {
}
