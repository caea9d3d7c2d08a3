package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * An element with a generic signature: a class, field or method.
 */
public interface IHasGenerics extends IHasModule {

	/**
	 * Returns the parsed signature, null if unknown.
	 */
	ReflectSignature.IGeneric getGenericType();
}
