package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An element which can be annotated: a class, field, method or parameter.
 */
public interface IHasAnnotations extends IHasPackage {

	/**
	 * Returns the annotations; if they are missing, the missing mode of the analyzer decides.
	 */
	AnnotationsDef getAnnotationsDef();

	/**
	 * Returns the annotations as they are stored, null if they are missing.
	 */
	AnnotationsDef doGetAnnotationsDef();
}
