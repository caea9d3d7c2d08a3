package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.nio.charset.StandardCharsets;

/**
 * Content of a file, read as text.
 */
public class TextData {

	/**
	 * Type of content.
	 */
	public enum Type {
		/** Text in UTF-8 */
		TEXT
	}

	final byte[] bytes;

	/**
	 * Creates content from the bytes read.
	 */
	public TextData(byte[] bytes) {
		// The array is kept, not copied, so later changes to it show in getText.
		this.bytes = bytes;
	}

	/**
	 * Returns the content as text.
	 */
	public String getText() {
		// Decoded on each call; malformed UTF-8 bytes become replacement characters.
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
