/*
 * Stores objects of one fixed byte size packed end to end in a single byte array, with object i at
 * byte i times objSize. A subclass first calls register for each field to lay out the object and
 * compute its size, then calls build to allocate the array. The subclass's get and set are
 * expected to read and write fields through getInt and setInt using the offsets that register
 * returned. Insert and remove shift the bytes of the following objects, and the array grows by
 * about one and a half times when it is full.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.buffer;

import java.util.Arrays;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ByteTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * This class defines a list which stores objects of fixed length in a byte array.
 * 
 * It provides same functionality as a traditional list (add, get, ...).
 */
public abstract class FixBufferObjectList<T> extends BufferObjectList<T> {

	/**
	 * Number of objects that build() allocates room for, and the smallest capacity that any growth
	 * step produces.
	 */
	public static final int DEFAULT_CAPACITY = 10;

	/**
	 * Field types with their encoded size in bytes; INT takes 4 bytes.
	 */
	public static enum Type {
		INT(4);

		int size;

		Type(int size) {
			this.size = size;
		}

		int size() {
			return size;
		}
	}

	/**
	 * Records where a registered field sits inside one object: its byte offset from the object's
	 * start and its type.
	 */
	public static class FieldAccessor {
		String name;
		Type type;
		int offset;

		public FieldAccessor(String name, Type type, int offset) {
			this.name = name;
			this.type = type;
			this.offset = offset;
		}
	}

	IList<FieldAccessor> fields = GapList.create();

	/**
	 * objSize is the byte size of one object, the sum of all registered field sizes; numObjs is
	 * the number of objects in use, which can be fewer than the array holds.
	 */
	int objSize;
	int numObjs;

	byte[] data;

	/**
	 * Fields are laid out in the order they are registered, each starting where the previous one
	 * ended, so two INT fields get offsets 0 and 4 and objSize becomes 8. It must be called before
	 * build, because build sizes the array from objSize.
	 */
	protected int register(String name, Type type) {
		FieldAccessor fa = new FieldAccessor(name, type, this.objSize);

		this.fields.add(fa);
		int offset = this.objSize;
		this.objSize += type.size();

		return offset;
	}

	protected void build() {
		build(DEFAULT_CAPACITY);
	}

	protected void build(int capacity) {
		this.data = new byte[capacity * this.objSize];
	}

	/**
	 * Inserts a zeroed object at index, which may equal size() to append, by shifting the bytes of
	 * objects index to numObjs-1 one slot to the right.
	 */
	public void add(int index) {
		checkIndexAdd(index);
		ensureCapacity(this.numObjs + 1);

		int offset = access(index, 0);
		if (index < this.numObjs) {
			System.arraycopy(this.data, offset, this.data, offset + objSize, (this.numObjs - index) * objSize);
		}
		// Zeroes the slot so the new object starts neither with the moved object's bytes nor with
		// bytes that clear() left behind.
		Arrays.fill(this.data, offset, offset + objSize, (byte) 0);

		this.numObjs++;
	}

	/**
	 * Capacity is counted in objects, so the new array length is the new capacity times objSize.
	 */
	void ensureCapacity(int minCapacity) {
		int newCapacity = calculateNewCapacity(minCapacity);
		int oldCapacity = capacity();
		if (newCapacity <= oldCapacity) {
			return;
		}

		this.data = Arrays.copyOf(this.data, newCapacity * this.objSize);
	}

	@Override
	public int size() {
		return this.numObjs;
	}

	int capacity() {
		return this.data.length / this.objSize;
	}

	/**
	 * Example: with capacity 10 and minCapacity 11, the result is 10*3/2+1 = 16; from capacity 0,
	 * a request for 1 is raised to DEFAULT_CAPACITY, giving 10.
	 */
	int calculateNewCapacity(int minCapacity) {
		int oldCapacity = capacity();
		if (minCapacity <= oldCapacity) {
			return oldCapacity;
		}

		minCapacity = Math.max(DEFAULT_CAPACITY, minCapacity);
		int newCapacity = oldCapacity * 3 / 2 + 1;
		if (newCapacity < minCapacity) {
			newCapacity = minCapacity;
		}

		return newCapacity;
	}

	@Override
	abstract public T get(int index);

	@Override
	abstract public void set(int index, T elem);

	@Override
	public void add(T elem) {
		add(this.numObjs, elem);
	}

	@Override
	public void add(int index, T elem) {
		add(index);
		set(index, elem);
	}

	/**
	 * Shifts the following objects one slot to the left, then zeroes the slot that was last before
	 * the removal.
	 */
	public void remove(int index) {
		checkIndex(index);

		int offset = access(index, 0);
		this.numObjs--;
		System.arraycopy(this.data, offset + objSize, this.data, offset, (this.numObjs - index) * objSize);
		// Clear freed up space
		Arrays.fill(this.data, this.numObjs * this.objSize, this.numObjs * this.objSize + this.objSize, (byte) 0);
	}

	@Override
	public void clear() {
		// The buffer content is not cleared
		this.numObjs = 0;
	}

	public int getInt(int index, int offset) {
		checkIndex(index);
		return ByteTools.byteArrayToIntB(this.data, access(index, offset));
	}

	public void setInt(int index, int offset, int value) {
		checkIndex(index);
		ByteTools.intToByteArrayB(value, this.data, access(index, offset));
	}

	/**
	 * Byte position of a field: with objSize 8, index 2 and field offset 4, the result is 2*8+4 =
	 * 20.
	 */
	int access(int index, int offset) {
		return index * this.objSize + offset;
	}

	void checkIndex(int index) {
		CheckTools.check(index >= 0 && index < this.numObjs);
	}

	void checkIndexAdd(int index) {
		CheckTools.check(index >= 0 && index <= this.numObjs);
	}

}
