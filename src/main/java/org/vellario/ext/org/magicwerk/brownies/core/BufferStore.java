package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Stores values in byte buffers. Long values are written with a variable length (7 bits per byte, high bit set if
 * more bytes follow), so a value takes up to 10 bytes.
 */
public class BufferStore {

	/**
	 * Position in a buffer, advanced by reads and writes.
	 */
	public static class BufPos {

		private int pos;

		/**
		 * Creates a position at the start of a buffer.
		 */
		public BufPos() {
		}

		/**
		 * Creates a position at the offset.
		 */
		public BufPos(int pos) {
			this.pos = pos;
		}

		/**
		 * Returns the position.
		 */
		public int get() {
			return pos;
		}
	}

	/**
	 * Writes a long value at the position and advances it.
	 */
	public static void writeLong(byte[] buf, BufPos pos, long value) {
		// Emits the low 7 bits with the continuation bit set while higher bits remain, e.g. 300
		// gives 0xAC 0x02. The unsigned shift makes negative values end after 10 bytes.
		while ((value & ~0x7fL) != 0) {
			buf[pos.pos++] = (byte) ((value & 0x7f) | 0x80);
			value >>>= 7;
		}
		buf[pos.pos++] = (byte) value;
	}

	/**
	 * Reads a long value at the position and advances it.
	 */
	public static long readLong(byte[] buf, BufPos pos) {
		long value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = buf[pos.pos++];
			// The mask drops the sign extension of the byte before it is shifted into place.
			value |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}
}
