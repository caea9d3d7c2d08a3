/*
 * Checks list types that store their elements as bytes in a buffer: FixBufferObjectList, where
 * registered fields give each element a fixed slot, and VarBufferObjectList, where subclass hooks
 * write and read each element with variable length. Fields are registered before build is called,
 * and get makes a new object each time.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.buffer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.BufferStore;

public class BufferObjectListTest {

	/** Points with two int fields, stored with a fixed length. */
	static class FixPoints extends FixBufferObjectList<int[]> {
		final int x = register("x", Type.INT);
		final int y = register("y", Type.INT);
		{
			// Instance initializers run in textual order, so x and y are registered before the
			// layout is built.
			build(1);
		}

		@Override
		public int[] get(int index) {
			return new int[] { getInt(index, x), getInt(index, y) };
		}

		@Override
		public void set(int index, int[] elem) {
			setInt(index, x, elem[0]);
			setInt(index, y, elem[1]);
		}
	}

	/** Records of an int and a long, stored with a variable length. */
	static class VarRecords extends VarBufferObjectList<long[]> {
		{
			register("i", Type.INT);
			register("l", Type.LONG);
			build();
		}

		@Override
		protected long[] read(byte[] data, BufferStore.BufPos pos) {
			// Reads in the order write wrote: the int was stored as its unsigned 32-bit value, and
			// the cast restores the sign, e.g. 4294967295 back to -1.
			return new long[] { (int) BufferStore.readLong(data, pos), BufferStore.readLong(data, pos) };
		}

		@Override
		protected void write(long[] elem, byte[] buf, BufferStore.BufPos pos) {
			// Masking turns a negative int into its unsigned value, e.g. Integer.MIN_VALUE into
			// 2147483648.
			BufferStore.writeLong(buf, pos, elem[0] & 0xffffffffL);
			BufferStore.writeLong(buf, pos, elem[1]);
		}
	}

	static List<String> content(BufferObjectList<?> list) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			Object e = list.get(i);
			result.add(e instanceof int[] ? java.util.Arrays.toString((int[]) e) : java.util.Arrays.toString((long[]) e));
		}
		return result;
	}

	@Test
	public void testFixBufferObjectList() {
		FixPoints list = new FixPoints();
		list.add(new int[] { 1, 2 });
		list.add(new int[] { -3, 4 });
		list.add(0, new int[] { 5, 6 });
		assertEquals(content(list), List.of("[5, 6]", "[1, 2]", "[-3, 4]"));
		list.set(1, new int[] { 7, 8 });
		list.remove(0);
		assertEquals(content(list), List.of("[7, 8]", "[-3, 4]"));
		// add(int) inserts a zero-filled element at that index.
		list.add(1);
		assertEquals(content(list), List.of("[7, 8]", "[0, 0]", "[-3, 4]"));
		// Index 3 equals the size and is rejected with IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> list.get(3));
		list.clear();
		assertEquals(list.size(), 0);
		// The slot is zero-filled although clear() keeps the bytes
		list.add(new int[] { 9, 9 });
		list.clear();
		list.add(0);
		assertEquals(content(list), List.of("[0, 0]"));
	}

	@Test
	public void testVarBufferObjectList() {
		VarRecords list = new VarRecords();
		for (int i = 0; i < 20; i++) {
			// The second value runs from 1 (i = 0) up to 1L << 57 (i = 19).
			list.add(new long[] { i, 1L << (3 * i) });
		}
		list.add(1, new long[] { -1, Long.MAX_VALUE });
		assertEquals(list.size(), 21);
		assertEquals(list.get(1), new long[] { -1, Long.MAX_VALUE });
		// The insertion at 1 moved the element of i = 19 to index 20.
		assertEquals(list.get(20), new long[] { 19, 1L << 57 });

		// Shorter and longer values move the following objects
		list.set(1, new long[] { 0, 0 });
		// Overwriting index 1 leaves the next element, i = 1 with 1 << 3 = 8, intact.
		assertEquals(list.get(2), new long[] { 1, 8 });
		list.set(2, new long[] { Integer.MIN_VALUE, Long.MIN_VALUE });
		assertEquals(list.get(3), new long[] { 2, 64 });
		// Dropping index 0 moves the two overwritten elements to the front.
		list.remove(0);
		assertEquals(content(list).subList(0, 3), List.of("[0, 0]", "[-2147483648, -9223372036854775808]", "[2, 64]"));
		expectThrows(IllegalArgumentException.class, () -> list.remove(20));
		list.clear();
		list.add(new long[] { 3, 4 });
		assertEquals(content(list), List.of("[3, 4]"));

		// The hooks can be overridden by a subclass outside the package
		for (Method hook : VarBufferObjectList.class.getDeclaredMethods()) {
			if (Modifier.isAbstract(hook.getModifiers())) {
				assertTrue(Modifier.isProtected(hook.getModifiers()), hook.getName());
			}
		}
	}
}
