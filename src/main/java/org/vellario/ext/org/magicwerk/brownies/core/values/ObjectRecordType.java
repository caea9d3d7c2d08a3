package org.vellario.ext.org.magicwerk.brownies.core.values;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.PropertyBuilder;

/**
 * The type of an object seen as record: its fields as properties, keyed by name.
 */
public class ObjectRecordType {

	final Key1List<Property<?>, String> properties;

	/**
	 * Creates the record type of the class.
	 */
	public ObjectRecordType(Class<?> type) {
		// The name is the primary key, so each name may occur only once. The list keeps the order
		// in which PropertyBuilder returns the properties.
		this.properties = new Key1List.Builder<Property<?>, String>().withPrimaryKey1Map(Property::getName)
				.withContent(new PropertyBuilder<>(type).getProperties()).build();
	}

	/**
	 * Returns the properties, keyed by name.
	 */
	public Key1List<Property<?>, String> getProperties() {
		return properties;
	}
}
