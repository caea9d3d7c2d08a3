package org.vellario.ext.org.magicwerk.brownies.core.types;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Determines the properties of a class: its instance fields (those of superclasses first) and its public getters
 * ("getX()" or "isX()"), with matching setters.
 *
 * @param <T> type of class
 */
public class PropertyBuilder<T> {

	/** Filter for properties with a field */
	public static final Predicate<Property<?>> ALL_FIELDS = p -> p.field != null;
	/** Filter for properties with a field or a getter */
	public static final Predicate<Property<?>> ALL_FIELDS_AND_GETTERS = p -> p.field != null || p.getter != null;

	final Class<T> type;
	Predicate<Property<?>> propertyFilter = ALL_FIELDS;
	IList<String> propertyNames;
	boolean preferField = true;

	/**
	 * Creates a builder for the class.
	 */
	public PropertyBuilder(Class<T> type) {
		this.type = type;
	}

	/**
	 * Sets the filter for the properties (default ALL_FIELDS).
	 */
	public PropertyBuilder<T> setPropertyFilter(Predicate<Property<?>> propertyFilter) {
		this.propertyFilter = propertyFilter;
		return this;
	}

	/**
	 * Sets the names of the properties to return in this order, null for all. Unknown names are ignored.
	 */
	public PropertyBuilder<T> setPropertyNames(IList<String> propertyNames) {
		this.propertyNames = propertyNames;
		return this;
	}

	/**
	 * Sets whether a property having both a field and a getter or setter is accessed through the field.
	 */
	public PropertyBuilder<T> setPreferField(boolean preferField) {
		this.preferField = preferField;
		return this;
	}

	/**
	 * Returns the properties.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IList<Property<?>> getProperties() {
		Map<String, Property<?>> props = new LinkedHashMap<>();
		IList<Class<?>> classes = GapList.create();
		// Walks up to but not including Object; addFirst puts superclasses first, so their fields
		// are listed first.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.addFirst(c);
		}
		for (Class<?> c : classes) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					// trySetAccessible returns false instead of throwing; a field that stays
					// inaccessible fails later when it is read or written.
					f.trySetAccessible();
					// A field hidden by a subclass field of the same name keeps the superclass's
					// position and type, but the subclass field is used.
					props.computeIfAbsent(f.getName(), n -> new Property(n, f.getType())).field = f;
				}
			}
		}
		// getMethods includes inherited public methods in no fixed order; sorting by name makes
		// the order of getter-only properties stable.
		IList<Method> methods = GapList.create(type.getMethods());
		methods.sort(Comparator.comparing(Method::getName));
		for (Method m : methods) {
			String name = getPropertyName(m, "get", 0);
			// "isX" counts only for boolean or Boolean returns, and only when the name does not
			// already give a "get" property.
			if (name == null && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
				name = getPropertyName(m, "is", 0);
			}
			// Leaves out getClass().
			if (name != null && !name.equals("class")) {
				m.trySetAccessible();
				// A property without a field takes the getter's return type; one with a field
				// keeps the field's type.
				props.computeIfAbsent(name, n -> new Property(n, m.getReturnType())).getter = m;
			}
		}
		for (Method m : methods) {
			String name = getPropertyName(m, "set", 1);
			// A setter is only added to a known property, so a setter alone gives no property;
			// with several setters of one name, the last in sorted order wins.
			if (name != null && props.containsKey(name)) {
				m.trySetAccessible();
				props.get(name).setter = m;
			}
		}

		IList<Property<?>> list = GapList.create();
		for (Property<?> prop : props.values()) {
			// Set on every property, including those the filter drops.
			prop.preferField = preferField;
			if (propertyFilter.test(prop)) {
				list.add(prop);
			}
		}
		if (propertyNames == null) {
			return list;
		}
		IList<Property<?>> named = GapList.create();
		for (String name : propertyNames) {
			// Follows the order of propertyNames; names that are unknown or filtered out are
			// skipped, and a repeated name gives the property twice.
			Property<?> prop = list.getIf(p -> p.getName().equals(name));
			if (prop != null) {
				named.add(prop);
			}
		}
		return named;
	}

	static String getPropertyName(Method m, String prefix, int numParams) {
		String name = m.getName();
		if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != numParams || !name.startsWith(prefix)
				|| name.length() == prefix.length() || !Character.isUpperCase(name.charAt(prefix.length()))) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
	}
}
