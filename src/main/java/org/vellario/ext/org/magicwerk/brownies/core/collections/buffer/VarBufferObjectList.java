/*
 * Stores objects whose encoded byte size varies, packed end to end in a single byte array. Offsets
 * are not computed from the index; objEnds keeps the end offset of each object, and an object's
 * start is the previous object's end. Every add and set first encodes the element into the temp
 * array through the subclass's write, to learn its size, and then shifts the bytes that follow and
 * adjusts the end offsets after it. get decodes through the subclass's read, starting at the
 * object's start offset. Fields must be registered before build, which sizes temp from the fields'
 * maximum sizes.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.buffer;

import java.util.Arrays;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IIntList;
import org.vellario.ext.org.magicwerk.brownies.collections.primitive.IntGapList;
import org.vellario.ext.org.magicwerk.brownies.core.BufferStore;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * This class defines a list which stores objects of variable length in a byte array.
 * 
 * It provides same functionality as a traditional list (add, get, ...).
 * 
 */
public abstract class VarBufferObjectList<T> extends BufferObjectList<T> {

	/**
	 * Number of maximum-size objects that build() allocates room for, and also the smallest byte
	 * capacity that a growth step produces.
	 */
	public static final int DEFAULT_CAPACITY = 10;

	/**
	 * maxSize is the largest number of bytes one field of this type may use, for example 5 for INT
	 * and 10 for LONG.
	 */
	public static enum Type {
		INT(5), 
		LONG(10);

		int maxSize;

		Type(int maxSize) {
			this.maxSize = maxSize;
		}

		int maxSize() {
			return maxSize;
		}
	}

	public static class FieldAccessor {
		String name;
		Type type;

		public FieldAccessor(String name, Type type) {
			this.name = name;
			this.type = type;
		}
	}

	IList<FieldAccessor> fields = GapList.create();

	/**
	 * Sum of the maxSize of all registered fields, computed by build; it sizes the temp array and
	 * the initial data array.
	 */
	int maxSize;

	/**
	 * Entry i is the byte offset just past object i, so the entries rise with the index and the
	 * last one equals the number of bytes in use.
	 */
	IIntList objEnds = IntGapList.create();
	int numObjs;

	byte[] data;
	/**
	 * Scratch array that each add and set encodes into before the bytes are copied into data.
	 */
	byte[] temp;

	protected void register(String name, Type type) {
		FieldAccessor fa = new FieldAccessor(name, type);

		this.fields.add(fa);
	}

	/**
	 * Resets maxSize and sums it over the registered fields, so fields registered after this call
	 * are not counted in temp or in the initial data array.
	 */
	protected void build() {
		this.maxSize = 0;
		for (FieldAccessor fa : this.fields) {
			this.maxSize += fa.type.maxSize();
		}

		this.temp = new byte[this.maxSize];

		build(DEFAULT_CAPACITY);
	}

	protected void build(int capacity) {
		this.data = new byte[capacity * this.maxSize];
	}

	/**
	 * Unlike the fixed-size list, capacity here is counted in bytes, and data is copied to exactly
	 * newCapacity bytes.
	 */
	void ensureCapacity(int minCapacity) {
		int newCapacity = calculateNewCapacity(minCapacity);
		int oldCapacity = capacity();
		if (newCapacity <= oldCapacity) {
			return;
		}

		this.data = Arrays.copyOf(this.data, newCapacity);
	}

	/**
	 * Example: with 50 bytes and a request for 60, the result is 50*3/2+1 = 76 bytes.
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
	public int size() {
		return this.numObjs;
	}

	/**
	 * Example: with objEnds [3,7] and an element of 2 bytes added at index 1, offset is 3, bytes 3
	 * to 6 move to 5 to 8, entry 7 becomes 9 and 5 is inserted, so objEnds becomes [3,5,9].
	 */
	@Override
	public void add(int index, T elem) {
		checkIndexAdd(index);
		BufferStore.BufPos tempPos = new BufferStore.BufPos();
		write(elem, this.temp, tempPos);
		int objSize = tempPos.get();

		int bufSize = getBufSize();
		ensureCapacity(bufSize + objSize);
		int offset = getStartOffset(index);

		if (index < this.numObjs) {
			System.arraycopy(this.data, offset, this.data, offset + objSize, bufSize - offset);
			for (int i = index; i < this.numObjs; i++) {
				this.objEnds.set(i, this.objEnds.get(i) + objSize);
			}
		}

		System.arraycopy(this.temp, 0, this.data, offset, objSize);
		this.objEnds.add(index, offset + objSize);
		this.numObjs++;
	}

	/**
	 * If the new encoding differs in size, the following bytes move by delta, which may be
	 * negative, and the end of this object and of all later objects shift by delta; if the size is
	 * the same, only the bytes are overwritten.
	 */
	@Override
	public void set(int index, T elem) {
		checkIndex(index);
		int oldObjSize = getObjSize(index);
		BufferStore.BufPos tempPos = new BufferStore.BufPos();
		write(elem, this.temp, tempPos);
		int newObjSize = tempPos.get();

		int bufSize = getBufSize();
		int offset = getStartOffset(index);
		if (newObjSize != oldObjSize) {
			int delta = newObjSize - oldObjSize;
			ensureCapacity(bufSize + delta);
			System.arraycopy(this.data, offset + oldObjSize, this.data, offset + newObjSize, bufSize - (offset + oldObjSize));
			for (int i = index; i < this.numObjs; i++) {
				this.objEnds.set(i, this.objEnds.get(i) + delta);
			}
		}

		System.arraycopy(this.temp, 0, this.data, offset, newObjSize);
	}

	@Override
	public T get(int index) {
		checkIndex(index);
		int offset = getStartOffset(index);
		BufferStore.BufPos pos = new BufferStore.BufPos(offset);
		return read(this.data, pos);
	}

	/**
	 * The end offsets of the following objects shrink by the removed object's byte size; the bytes
	 * past the new end are left as they were.
	 */
	public void remove(int index) {
		checkIndex(index);
		int start = getStartOffset(index);
		int end = getEndOffset(index);
		int bufSize = getBufSize();

		this.numObjs--;
		System.arraycopy(this.data, end, this.data, start, bufSize - end);

		// Update end offsets of the following objects
		int objSize = end - start;
		this.objEnds.remove(index);
		for (int i = index; i < this.numObjs; i++) {
			this.objEnds.set(i, this.objEnds.get(i) - objSize);
		}
	}

	/**
	 * Only the count and offsets are reset; the bytes in data and the array size stay as they are.
	 */
	@Override
	public void clear() {
		this.numObjs = 0;
		this.objEnds.clear();
	}

	protected abstract T read(byte[] data, BufferStore.BufPos pos);

	protected abstract void write(T elem, byte[] buf, BufferStore.BufPos pos);

	/**
	 * Object 0 always starts at byte 0, and any other object starts where the previous one ends.
	 */
	int getStartOffset(int index) {
		return index == 0 ? 0 : this.objEnds.get(index - 1);
	}

	int getEndOffset(int index) {
		return this.objEnds.get(index);
	}

	int getObjSize(int index) {
		return getEndOffset(index) - getStartOffset(index);
	}

	int capacity() {
		return this.data.length;
	}

	/**
	 * Bytes in use, taken from the last end offset, or 0 when the list is empty.
	 */
	int getBufSize() {
		return this.numObjs == 0 ? 0 : this.objEnds.getLast();
	}

	void checkIndex(int index) {
		CheckTools.check(index >= 0 && index < this.numObjs);
	}

	void checkIndexAdd(int index) {
		CheckTools.check(index >= 0 && index <= this.numObjs);
	}

}
