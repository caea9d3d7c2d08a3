package org.vellario.ext.org.magicwerk.brownies.core.values;

/**
 * An object seen as record: the values of its fields.
 */
public class ObjectRecord {

	final Object obj;
	final ObjectRecordType recordType;

	/**
	 * Creates the record of the object.
	 */
	public ObjectRecord(Object obj) {
		this.obj = obj;
		this.recordType = new ObjectRecordType(obj.getClass());
	}

	/**
	 * Returns the record type.
	 */
	public ObjectRecordType getRecordType() {
		return recordType;
	}
}
