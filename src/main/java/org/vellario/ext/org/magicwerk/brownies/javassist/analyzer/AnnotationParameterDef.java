package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.core.objects.Array;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectAnnotations;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection.ReferencedClassDef;

/**
 * Represents a <b>parameter</b> of an annotation with its type and value. A value is a constant, an enum
 * constant, a {@link ClassDef} for a class, an {@link AnnotationDef} for a nested annotation or an
 * {@link Array} of these.
 */
public class AnnotationParameterDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationParameter {

	/** Annotation of the parameter */
	AnnotationDef parent;
	/** Type of the parameter */
	ReferencedClassDef type;
	/** Value of the parameter */
	Object value;

	AnnotationParameterDef(AnnotationDef parent, String name) {
		super(name);
		this.parent = parent;
	}

	/**
	 * Sets type and value.
	 */
	void setData(ReferencedClassDef type, Object value) {
		// Type and value stay null until this is called; addReferencedClasses needs the type.
		this.type = type;
		this.value = value;
	}

	@Override
	public IHasAnnotations getOwner() {
		return parent.getOwner();
	}

	@Override
	public AnnotationDef getParent() {
		return parent;
	}

	@Override
	public String getTypeName() {
		return "annotationParameter";
	}

	@Override
	public ReferencedClassDef getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	void addReferencedClasses(Set<ClassDef> cds) {
		// A null type, as before setData, makes this throw.
		cds.add(type.getClassDef());
		// An array contributes each element; constants and enum constants add nothing beyond the
		// parameter type.
		if (value instanceof Array) {
			for (Object val : (Array<?>) value) {
				addReferencedValue(cds, val);
			}
		} else {
			addReferencedValue(cds, value);
		}
	}

	/**
	 * Nested annotations recurse, so classes used at any depth are collected.
	 */
	void addReferencedValue(Set<ClassDef> cds, Object val) {
		if (val instanceof ClassDef) {
			cds.add((ClassDef) val);
		} else if (val instanceof AnnotationDef) {
			((AnnotationDef) val).addReferencedClasses(cds);
		}
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
