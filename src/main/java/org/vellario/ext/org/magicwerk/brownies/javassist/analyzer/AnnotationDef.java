package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;

/**
 * Represents an <b>annotation</b> with its parameters. Its name is the class name of its type, followed by
 * ":index" for an annotation repeated on the same element.
 */
public class AnnotationDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationVal {

	/** The annotations or parameter holding the annotation, null for the default values of an annotation type */
	AnnotationBaseDef parent;
	/** Type of the annotation */
	ClassDef annotationType;
	/** True if only the declared values were read, without the defaults */
	boolean declared;
	/** Parameters, found by name */
	Key1List<AnnotationParameterDef, String> parameters = new Key1List.Builder<AnnotationParameterDef, String>()
			.withKey1Map(AnnotationParameterDef::getName).build();

	AnnotationDef(String name, AnnotationBaseDef parent, ClassDef annotationType) {
		super(name);
		this.parent = parent;
		this.annotationType = annotationType;
	}

	@Override
	public IHasAnnotations getOwner() {
		// Without a parent the annotation holds the default values of its type, so the type itself
		// is the owner.
		return (parent != null) ? parent.getOwner() : annotationType;
	}

	@Override
	public IHasApplication getParent() {
		// Follows the same rule as getOwner: the annotation type is the parent for default values.
		return (parent != null) ? parent : annotationType;
	}

	@Override
	public String getTypeName() {
		return "annotation";
	}

	/**
	 * Returns the type of the annotation.
	 */
	public ClassDef getAnnotationType() {
		return annotationType;
	}

	@Override
	public ClassDef getType() {
		return annotationType;
	}

	/**
	 * Returns the parameters.
	 */
	public Key1List<AnnotationParameterDef, String> getParametersTyped() {
		return parameters;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Key1List<ReflectAnnotations.IAnnotationParameter, String> getParameters() {
		// Returns the same list under the interface type, not a copy; this works because
		// AnnotationParameterDef implements IAnnotationParameter.
		return (Key1List) parameters;
	}

	void addReferencedClasses(Set<ClassDef> cds) {
		// Adds its own type, then each parameter, which recurses into nested annotations.
		cds.add(annotationType);
		parameters.forEach(apd -> apd.addReferencedClasses(cds));
	}

	@Override
	public String toString() {
		return "@" + name + parameters;
	}
}
