package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectTools;

/**
 * Represents the <b>annotations</b> of an element, found by the class name of their type.
 */
public class AnnotationsDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationSet {

	/** Annotated element */
	IHasAnnotations owner;
	/** Annotations, found by the class name of their type */
	Key1List<AnnotationDef, String> annotations = new Key1List.Builder<AnnotationDef, String>()
			.withKey1Map(ad -> ad.getAnnotationType().getName()).build();

	/**
	 * Creates empty annotations of the element.
	 */
	public AnnotationsDef(IHasAnnotations owner) {
		super("");
		this.owner = owner;
	}

	/**
	 * Creates empty annotations without element, for {@link ReflectTools#clone}.
	 */
	AnnotationsDef() {
		// Leaves the owner null, so getApplication and the other lookups through the owner need it
		// set before use.
		this(null);
	}

	@Override
	public IHasAnnotations getOwner() {
		return owner;
	}

	@Override
	public IHasAnnotations getParent() {
		return owner;
	}

	@Override
	public String getTypeName() {
		return "annotations";
	}

	/**
	 * Returns the annotations.
	 */
	public Key1List<AnnotationDef, String> getAnnotationsTyped() {
		return annotations;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Key1List<ReflectAnnotations.IAnnotationVal, String> getAnnotations() {
		// Returns the same list under the interface type, not a copy; every AnnotationDef
		// implements IAnnotationVal.
		return (Key1List) annotations;
	}

	/**
	 * Returns the first annotation of the type, null if there is none.
	 */
	public AnnotationDef getAnnotationByType(String className) {
		return annotations.getByKey1(className);
	}

	/**
	 * Returns the classes referenced: the annotation types, the parameter types and the classes given as values,
	 * also in nested annotations.
	 */
	public Set<ClassDef> getReferencedClasses() {
		// A new set on each call; a class referenced by several annotations appears once.
		Set<ClassDef> cds = new HashSet<>();
		annotations.forEach(ad -> ad.addReferencedClasses(cds));
		return cds;
	}

	@Override
	public String toString() {
		return owner + " " + annotations;
	}
}
