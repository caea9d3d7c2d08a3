/*
 * One item of pipe data: a BEGIN or END marker without a value, or a VALUE that holds an element,
 * which may be null. Markers are made by of(Type), which rejects VALUE and null, and elements are
 * made by of(value).
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

public class PipeEntry<T> {

	public static enum Type {
		BEGIN, 
		END, 
		VALUE
	};

	Type type;
	T value;

	public static <U> PipeEntry<U> of(Type type) {
		CheckTools.check(type != null && type != Type.VALUE);
		return new PipeEntry<U>(type, null);
	}

	public static <U> PipeEntry<U> of(U value) {
		return new PipeEntry<U>(Type.VALUE, value);
	}

	PipeEntry(Type type, T value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return this.type;
	}

	public boolean hasValue() {
		return this.type == Type.VALUE;
	}

	/**
	 * Allowed only for VALUE entries; callers check hasValue first, because markers fail the
	 * check.
	 */
	public T getValue() {
		CheckTools.check(this.type == Type.VALUE);
		return this.value;
	}

	@Override
	public String toString() {
		if (this.type == Type.VALUE) {
			return String.valueOf(this.value);
		} else {
			return this.type.toString();
		}
	}
}
