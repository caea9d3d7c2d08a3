package org.vellario.ext.org.magicwerk.brownies.core.values;

import org.vellario.ext.org.magicwerk.brownies.core.types.Type;

/**
 * An object seen as record: the values of its fields.
 */
public class ObjectRecord implements IRecordModel {

	final Object obj;
	final ObjectRecordType recordType;

	/**
	 * Creates the record of the object.
	 */
	public ObjectRecord(Object obj) {
		this.obj = obj;
		// The object must not be null, since its class is read here. Each record builds its own
		// record type.
		this.recordType = new ObjectRecordType(obj.getClass());
	}

	/**
	 * Returns the record type.
	 */
	public ObjectRecordType getRecordType() {
		return recordType;
	}

	@Override
	public int getNumElems() {
		// Element indexes are positions in the property list, so they run from 0 to getNumElems()
		// - 1.
		return recordType.getProperties().size();
	}

	@Override
	public String getName(int index) {
		return recordType.getProperties().get(index).getName();
	}

	@Override
	public Type<?> getType(int index) {
		return recordType.getProperties().get(index).getType();
	}

	@Override
	public Object getObject(int index) {
		// The value is fetched from the held object on each call and never stored, so later
		// changes to the object show.
		return recordType.getProperties().get(index).getObject(obj);
	}
}
