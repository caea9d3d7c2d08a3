package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Base of the definitions of annotations: the annotations of an element, an annotation and its parameters.
 * They are located through the annotated element, their owner.
 */
public abstract class AnnotationBaseDef extends BaseDef {

	AnnotationBaseDef(String name) {
		super(name);
	}

	/**
	 * Returns the annotated element: a class, field, method or parameter, for the default values of an annotation
	 * type this type.
	 */
	public abstract IHasAnnotations getOwner();

	@Override
	public ApplicationDef getApplication() {
		// Requires an owner; for annotations created without one this throws a
		// NullPointerException.
		return getOwner().getApplication();
	}

	/**
	 * Returns the module of the annotated element.
	 */
	public ModuleDef getDeclaringModule() {
		return getOwner().getDeclaringModule();
	}

	/**
	 * Returns the package of the annotated element.
	 */
	public PackageDef getDeclaringPackage() {
		return getOwner().getDeclaringPackage();
	}

	/**
	 * Returns the annotated class, or the class of the annotated field, method or parameter.
	 */
	public ClassDef getDeclaringClass() {
		IHasAnnotations owner = getOwner();
		// Any owner that is not a class must implement IHasClass, otherwise the cast throws a
		// ClassCastException.
		return (owner instanceof ClassDef) ? (ClassDef) owner : ((IHasClass) owner).getDeclaringClass();
	}

	/**
	 * Returns the annotated method, or the method of the annotated parameter, otherwise null.
	 */
	public MethodDef getDeclaringMethod() {
		IHasAnnotations owner = getOwner();
		// Annotations of a parameter report the method declaring the parameter; annotations of
		// classes and fields get null.
		return (owner instanceof MethodDef) ? (MethodDef) owner
				: (owner instanceof ParameterDef) ? ((ParameterDef) owner).getDeclaringMethod() : null;
	}

	/**
	 * Returns the annotated field, otherwise null.
	 */
	public FieldDef getDeclaringField() {
		IHasAnnotations owner = getOwner();
		return (owner instanceof FieldDef) ? (FieldDef) owner : null;
	}

	/**
	 * Returns the annotated parameter, otherwise null.
	 */
	public ParameterDef getDeclaringParameter() {
		IHasAnnotations owner = getOwner();
		return (owner instanceof ParameterDef) ? (ParameterDef) owner : null;
	}
}
