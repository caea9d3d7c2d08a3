package org.vellario.ext.org.magicwerk.brownies.core;

import java.nio.ByteBuffer;

/**
 * Tool methods for bytes.
 */
public class ByteTools {

	/**
	 * Reads an int stored in big endian order at the offset.
	 */
	public static int byteArrayToIntB(byte[] data, int offset) {
		// A wrapped ByteBuffer is big endian by default; the absolute getInt leaves its position
		// alone and needs four bytes from the offset.
		return ByteBuffer.wrap(data).getInt(offset);
	}

	/**
	 * Stores an int in big endian order at the offset.
	 */
	public static void intToByteArrayB(int value, byte[] data, int offset) {
		ByteBuffer.wrap(data).putInt(offset, value);
	}

	/**
	 * Returns the unsigned value of a byte (0..255).
	 */
	public static int byteToUbyte(byte b) {
		// Masking undoes sign extension, so -1 gives 255.
		return b & 0xff;
	}
}
