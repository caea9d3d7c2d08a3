package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Represents a <b>field</b>.
 */
public class FieldDef extends MemberDef {

	/** Field read from bytecode, null if only referenced */
	CtField ctField;
	/** Type of the field */
	ClassDef fieldType;
	/** Generic type */
	ReflectSignature.GenericType genericType;
	/** Declarator in the attached source */
	VariableDeclarator variableDeclarator;

	FieldDef(ClassDef cd, String name, String javaSignature) {
		super(cd, name, javaSignature);
	}

	@Override
	public String getTypeName() {
		return "field";
	}

	@Override
	public boolean isBytecodeDefined() {
		// Only referenced fields, e.g. inherited fields accessed through a subclass, have no
		// CtField.
		return ctField != null;
	}

	/**
	 * Returns the type of the field.
	 */
	public ClassDef getFieldType() {
		load();
		return fieldType;
	}

	@Override
	public ReflectSignature.GenericType getGenericType() {
		load();
		return genericType;
	}

	/**
	 * Returns the declarator in the attached source, null if there is none.
	 */
	public VariableDeclarator getVariableDeclarator() {
		return variableDeclarator;
	}

	/**
	 * Returns the field declaration holding the declarator in the attached source, null if there is none.
	 */
	@Override
	public FieldDeclaration getSourceDefinition() {
		// In "int a, b;" both declarators share one FieldDeclaration. The result is null if the
		// declarator has no parent.
		return (variableDeclarator != null) ? (FieldDeclaration) variableDeclarator.getParentNode().orElse(null) : null;
	}

	@Override
	public Key2Set<AccessField, MethodDef, FieldDef> getClientAccess() {
		// This searches the accesses of the whole application by accessed field, so callers from
		// any class are included.
		return getApplication().getAccessFields().getAllByKey2(this);
	}
}
