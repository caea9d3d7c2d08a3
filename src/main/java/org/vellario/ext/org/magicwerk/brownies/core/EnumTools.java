package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

//@formatter:off
/**
 * Tool methods related to enums.
 */
//@formatter:on
public class EnumTools {

	//@formatter:off
	/**
	 * Checks if the specified enum is a subset of the specified enum reference.
	 * <p>
	 * Since it is not possible to directly create a sub set of an enum, we define
	 * it as follows:
	 * <pre>
	 * enum Foo {
	 * }
	 * 
	 * enum Bar {
	 *   ...
	 * }
	 * </pre>
	 * Enum Foo is a subset of enum Bar if Bar starts exactly with same values as Foo
	 * (so Foo must have less or equal values).
	 */
	//@formatter:on
	public static <E extends Enum<E>, F extends Enum<F>> boolean isSubSet(Class<E> enumType1, Class<F> enumType2) {
		// Only names are compared, position by position, so the two types may be unrelated enums.
		// For example Foo {A, B} is a subset of Bar {A, B, C} but not of Bar {B, A, C}. An enum
		// with no constants is a subset of every enum.
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();
		if (vals1.length > vals2.length)
			return false;

		// The length check above guarantees that vals2 has an element at every index used here.
		for (int i = 0; i < vals1.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name()))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the specified enum is a superset of the specified enum reference.
	 * @see #isSubSet(Class, Class)
	 */
	public static <E extends Enum<E>, F extends Enum<F>> boolean isSuperSet(Class<E> enumType1, Class<F> enumType2) {
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();
		if (vals1.length < vals2.length)
			return false;

		// The loop runs over the shorter enumType2, which the length check above guarantees.
		for (int i = 0; i < vals2.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name()))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the specified enum is equal to the specified enum reference.
	 * @see #isSubSet(Class, Class)
	 */
	public static <E extends Enum<E>, F extends Enum<F>> boolean isEqualSet(Class<E> enumType1, Class<F> enumType2) {
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();
		// Equal length plus equal names at each position means both enums declare the same names
		// in the same order.
		if (vals1.length != vals2.length)
			return false;

		for (int i = 0; i < vals1.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name()))
				return false;
		}
		return true;
	}

	/**
	 * Creates an enum from its string value. If no matching enum is found,
	 * an IllegalArgumentException is thrown.
	 */
	public static <E extends Enum<E>> E fromValue(Class<E> enumType, String name) {
		try {
			// Enum.valueOf matches on name() and throws IllegalArgumentException for an unknown
			// name or NullPointerException for a null name.
			return Enum.valueOf(enumType, name);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Creates an enum from its string value. If no matching enum is found,
	 * null is returned.
	 */
	public static <E extends Enum<E>> E fromValueIf(Class<E> enumType, String name) {
		// Both the unknown-name and the null-name failure of valueOf end up as null here.
		try {
			return Enum.valueOf(enumType, name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the enum value from its string representation.
	 * Only the enum instances with same string representation are considered.
	 * If none match, null is returned.
	 * Use {@link Object#toString()} with enum instances to get their string representation.
	 */
	public static <E extends Enum<E>> E fromStringIf(Class<E> clazz, String text) {
		try {
			// A null text never matches, because equals(null) is false, so it also yields null.
			return fromString(clazz, text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the enum value from its string representation.
	 * Only the enum instances with same string representation are considered.
	 * If none match, an IllegalArgumentException is thrown.
	 * Use {@link Object#toString()} with enum instances to get their string representation.
	 */
	public static <E extends Enum<E>> E fromString(Class<E> clazz, String text) {
		// This matches on toString(), not name(). If two constants share a string, the first in
		// declaration order wins.
		E[] es = clazz.getEnumConstants();
		for (E e : es) {
			if (e.toString().equals(text))
				return e;
		}
		throw new IllegalArgumentException("No enum constant found for " + clazz.getCanonicalName() + " with " + text);
	}

	/**
	 * Returns the enum value from a specified property of the enum values.
	 * If none such enum value is found, null is returned. 
	 */
	public static <E extends Enum<E>, T> E fromPropertyIf(Class<E> clazz, Function<E, T> propFnc, T prop) {
		try {
			// Any exception thrown by propFnc itself is also swallowed here and turned into null.
			return EnumTools.fromProperty(clazz, propFnc, prop);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the enum value from a specified property of the enum values.
	 * If none such enum values is found an IllegalArgumentException is thrown. 
	 */
	public static <E extends Enum<E>, T> E fromProperty(Class<E> clazz, Function<E, T> propFnc, T prop) {
		// Returns the first constant in declaration order whose property matches prop.
		E[] es = clazz.getEnumConstants();
		for (E e : es) {
			if (ObjectTools.equals(propFnc.apply(e), prop))
				return e;
		}
		throw new IllegalArgumentException("No enum constant found for " + clazz.getCanonicalName() + " with " + prop);
	}

	/**
	 * Returns the names of the enum values. 
	 */
	public static <E extends Enum<E>> IList<String> getEnumNames(Class<E> clazz) {
		IList<String> names = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			names.add(e.name());
		}
		return names;
	}

	/**
	 * Returns the strings representation of the enum values.
	 * Use {@link Object#toString()} with enum instances to get their string representation.
	 */
	public static <E extends Enum<E>> IList<String> getEnumStrings(Class<E> clazz) {
		IList<String> names = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			names.add(e.toString());
		}
		return names;
	}

	/**
	 * Returns the values of specified property of the enum values.
	 */
	public static <E extends Enum<E>, T> IList<T> getEnumProperties(Class<E> clazz, Function<E, T> propFnc) {
		IList<T> props = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			props.add(propFnc.apply(e));
		}
		return props;
	}

	// ------------------------------------------------------------------------

	static <E extends Enum<E>> E[] getValuesForEnum(E m) {
		return m.getDeclaringClass().getEnumConstants();
	}

	static <E extends Enum<E>> E[] getValuesForEnum(Class<E> clazz) {
		return clazz.getEnumConstants();
	}

	/**
	 * Compares two enums using their ordinal. Note that this method can only be used
	 * for comparing enum having same type.
	 */
	public static <E extends Enum<E>> int compare(E val1, E val2) {
		// Ordinals are non-negative and below the constant count, so the subtraction cannot
		// overflow. Only the sign of the result is meaningful, not its magnitude.
		return val1.ordinal() - val2.ordinal();
	}

	/**
	 * Compares an enum with another. Note that this method can only be used
	 * for comparing enum having same type.
	 */
	public static <E extends Enum<E>> boolean isGreater(E val1, E val2) {
		return val1.ordinal() > val2.ordinal();
	}

	/**
	 * Compares an enum with another. Note that this method can only be used
	 * for comparing enum having same type.
	 */
	public static <E extends Enum<E>> boolean isGreaterOrEqual(E val1, E val2) {
		return val1.ordinal() >= val2.ordinal();
	}

	/**
	 * Compares an enum with another. Note that this method can only be used
	 * for comparing enum having same type.
	 */
	public static <E extends Enum<E>> boolean isLess(E val1, E val2) {
		return val1.ordinal() < val2.ordinal();
	}

	/**
	 * Compares an enum with another. Note that this method can only be used
	 * for comparing enum having same type.
	 */
	public static <E extends Enum<E>> boolean isLessOrEqual(E val1, E val2) {
		return val1.ordinal() <= val2.ordinal();
	}

	/**
	 * Returns an array of enum containing the start enum up to and including the specified enum.  
	 */
	public static <E extends Enum<E>> E[] selecHeadWith(E value) {
		E[] values = getValuesForEnum(value);
		int from = 0;
		// The upper bound of copyOfRange is exclusive. Ordinal 2 gives the range [0, 3), so 3
		// elements including value. The result is never empty.
		int to = value.ordinal() + 1;
		return Arrays.copyOfRange(values, from, to);
	}

	/**
	 * Returns an array of enum from specified enum up to and including the end enum.
	 */
	public static <E extends Enum<E>> E[] selectTailWith(E value) {
		E[] values = getValuesForEnum(value);
		// With 5 constants and ordinal 2 the range is [2, 5), so 3 elements including value.
		int from = value.ordinal();
		int to = values.length;
		return Arrays.copyOfRange(values, from, to);
	}

	/**
	 * Returns the first enum value (lowest one) of an enum type.
	 */
	public static <E extends Enum<E>> E first(Class<E> clazz) {
		E[] values = getValuesForEnum(clazz);
		// An enum with no constants makes this throw ArrayIndexOutOfBoundsException.
		return values[0];
	}

	/**
	 * Returns the last enum value (highest one) of an enum type.
	 */
	public static <E extends Enum<E>> E last(Class<E> clazz) {
		E[] values = getValuesForEnum(clazz);
		return values[values.length - 1];
	}

	/**
	 * Returns the next enum value. If the specified enum is the last one, null is returned.
	 */
	public static <E extends Enum<E>> E next(E value) {
		if (value == null)
			return null;
		E[] values = getValuesForEnum(value);
		if (value.ordinal() == values.length - 1)
			return null;
		return values[value.ordinal() + 1];
	}

	/**
	 * Returns the previous enum value. If the specified enum is the first one, null is returned.
	 */
	public static <E extends Enum<E>> E prev(E value) {
		if (value == null)
			return null;
		if (value.ordinal() == 0)
			return null;
		E[] values = getValuesForEnum(value);
		return values[value.ordinal() - 1];
	}

	/**
	 * Returns the enum value with lowest ordinal value.
	 */
	public static <E extends Enum<E>> E min(E value1, E value2) {
		// On equal ordinals, which for one type means the same constant, value1 is returned.
		return value1.ordinal() <= value2.ordinal() ? value1 : value2;
	}

	/**
	 * Returns the enum value with highest ordinal value.
	 */
	public static <E extends Enum<E>> E max(E value1, E value2) {
		return value1.ordinal() >= value2.ordinal() ? value1 : value2;
	}

	/**
	 * Returns an enum value by adding an offset to an enum value (an offset of +1 will
	 * return the next enum while an offset of -1 will return the previous enum).
	 * If the resulting enum would be out of range, null is returned.
	 */
	public static <E extends Enum<E>> E add(E value, int offset) {
		if (value == null)
			return null;
		E[] values = getValuesForEnum(value);
		// A huge positive offset wraps the sum negative, which the range check below still turns
		// into null.
		int index = value.ordinal() + offset;
		if (index < 0 || index >= values.length)
			return null;
		else
			return values[index];
	}

	/**
	 * Checks if an enum value is within the specified range [minValues, maxValue].
	 */
	public static <E extends Enum<E>> boolean isInRange(E value, E minValue, E maxValue) {
		// Both bounds are inclusive. If minValue comes after maxValue, the result is always false.
		return value.ordinal() >= minValue.ordinal() && value.ordinal() <= maxValue.ordinal();
	}

	/**
	 * Returns the enum type for the specified enum set. 
	 */
	public static <T extends Enum<T>> Class<T> getElementType(EnumSet<T> enumSet) {
		// An empty set has no element from which to read the type, so its complement (all
		// constants) is used instead. An enum with no constants still leaves it empty and next()
		// throws NoSuchElementException.
		if (enumSet.isEmpty())
			enumSet = EnumSet.complementOf(enumSet);
		// getDeclaringClass rather than getClass, because constants with a body are instances of
		// an anonymous subclass.
		return enumSet.iterator().next().getDeclaringClass();
	}

}
