package org.vellario.ext.org.magicwerk.brownies.core.values;

import java.util.List;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.Type;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ObjectConverter {

	// Parses each text with the type of the property at the same position, so params must be
	// ordered like the record's properties.
	public static void parse(Object obj, List<String> params) {
		ObjectRecord objectRecord = new ObjectRecord(obj);
		List<Property<Object>> props = (List<Property<Object>>) (List) objectRecord.getRecordType().getProperties();
		// Fails before any property is set when the counts differ, so a wrong-length list leaves
		// obj unchanged.
		CheckTools.check(props.size() == params.size(), "Invalid number of arguments, expected {}, found {}", props.size(), params.size());
		for (int i = 0; i < params.size(); i++) {

			String text = params.get(i);
			Property<Object> prop = props.get(i);
			Type<Object> type = prop.getType();
			// A parse failure aborts the loop, leaving earlier properties already assigned.
			Object newValue = type.parse(text, true);
			prop.setObject(obj, newValue);
		}
	}

	/**
	 * Assign objects.
	 * 
	 * @param <S> source type
	 * @param <D> destination type
	 * @param src source object
	 * @param dst destination object
	 */
	public static <S, D> void assign(S src, D dst) {
		CheckTools.checkNonNull(src, "src");
		CheckTools.checkNonNull(dst, "dst");

		// Property lists are built from the runtime classes, so subclass properties of src and dst
		// take part.
		ObjectRecordType srcType = new ObjectRecordType(src.getClass());
		Key1List<Property<?>, String> srcProps = srcType.getProperties();
		ObjectRecordType dstType = new ObjectRecordType(dst.getClass());
		Key1List<Property<?>, String> dstProps = dstType.getProperties();

		for (int i = 0; i < srcProps.size(); i++) {
			Property<Object> srcProp = (Property<Object>) srcProps.get(i);
			// Properties are matched by name only; names present only in src are skipped.
			Property<Object> dstProp = (Property<Object>) dstProps.getByKey1(srcProp.getName());
			if (dstProp == null) {
				continue;
			}

			Class<?> srcClass = srcProp.getType().getClassType();
			Class<?> dstClass   = dstProp.getType().getClassType();
			if (!dstClass.isAssignableFrom(srcClass)) {
				continue;
			}

			// Setter failures are swallowed per property, so assign copies what it can and never
			// reports partial results.
			Object value = srcProp.getObject(src);
			try {
				dstProp.setObject(dst, value);
			} catch (Exception ex) {
				// In case of error (ex. NullPointerException), just continue
				continue;
			}
		}
	}

	/**
	 * Return list of fields of a record.
	 * 
	 * @param obj			object record
	 * @param <T>			record type
	 * @return	field list
	 */
	public static <T> Key1List<Field<?>, String> getFields(T obj) {
		// The list is keyed by field name, so fields can be looked up with getByKey1 like the
		// property lists.
		Key1List<Field<?>, String> fields = new Key1List.Builder<Field<?>, String>().withPrimaryKey1Map(new Function<Field<?>, String>() {
			@Override
			public String apply(Field<?> t) {
				return t.getName();
			}
		}).build();
		ObjectRecordType classType = new ObjectRecordType(obj.getClass());
		Key1List<Property<?>, String> props = classType.getProperties();
		for (Property<?> prop : props) {
			// Each field is read from obj at this moment, giving a snapshot that putFields can
			// write back later.
			fields.add(prop.getField(obj));
		}
		return fields;
	}

	/**
	 * Put fields back into a record.
	 * 
	 * @param obj			object to put field values into
	 * @param fields		list of fields to put
	 * @param <T>			type of result object
	 * @param ignoreError	if true, ignore fields which do not exist in result object and errors setting fields of result object
	 */
	public static <T> void putFields(T obj, List<Field<?>> fields, boolean ignoreError) {
		ObjectRecordType classType = new ObjectRecordType(obj.getClass());
		Key1List<Property<?>, String> props = classType.getProperties();
		for (Field<?> field : fields) {
			Property<Object> prop = (Property<Object>) props.getByKey1(field.getName());
			// Without ignoreError an unknown field name fails here; with it the field is silently
			// dropped.
			CheckTools.check(prop != null || ignoreError, "Unknown field: {}", field.getName());
			if (prop != null) {
				try {
					prop.setObject(obj, field.getObject());
				} catch (RuntimeException ex) {
					// Fields before a failing one stay assigned even when the exception is
					// rethrown.
					if (!ignoreError) {
						throw ex;
					}
				}
			}
		}
	}

}
