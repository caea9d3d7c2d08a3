package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * An access of a method to a field.
 */
public class AccessField extends AccessMember {

	/**
	 * Kind of field access.
	 */
	public enum AccessMode {
		/** Field is read */
		READ,
		/** Field is written */
		WRITE
	}

	/** Field accessed */
	FieldDef accessedField;
	/** Kind of access */
	AccessMode accessMode;

	/**
	 * Creates an access of the method to the field.
	 */
	public AccessField(MethodDef accessingMethod, FieldDef accessedField, AccessMode accessMode) {
		// codePos stays -1 here; the analyzer sets it after construction.
		super(accessingMethod);
		this.accessedField = accessedField;
		this.accessMode = accessMode;
	}

	/**
	 * Returns the field accessed.
	 */
	public FieldDef getAccessedField() {
		return accessedField;
	}

	/**
	 * Narrows the return type to FieldDef; it returns the same field as getAccessedField.
	 */
	@Override
	public FieldDef getAccessedMember() {
		return accessedField;
	}

	/**
	 * Returns the kind of access.
	 */
	public AccessMode getAccessMode() {
		return accessMode;
	}
}
