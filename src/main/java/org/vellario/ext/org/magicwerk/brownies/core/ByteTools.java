package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tool methods for bytes.
 */
public class ByteTools {

	/**
	 * Reads an int stored in big endian order at the offset.
	 */
	public static int byteArrayToIntB(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
	}

	/**
	 * Stores an int in big endian order at the offset.
	 */
	public static void intToByteArrayB(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Returns the unsigned value of a byte (0..255).
	 */
	public static int byteToUbyte(byte b) {
		return b & 0xff;
	}
}
