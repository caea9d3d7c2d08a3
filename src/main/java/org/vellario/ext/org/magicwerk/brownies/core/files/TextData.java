package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.nio.charset.StandardCharsets;

/**
 * Content of a file, read as text or as binary data.
 */
public class TextData {

	/**
	 * Type of content.
	 */
	public enum Type {
		/** Text in UTF-8 */
		TEXT,
		/** Binary data */
		BINARY
	}

	final Type type;
	final byte[] bytes;

	/**
	 * Creates content of the type from the bytes read.
	 */
	public TextData(Type type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	/**
	 * Returns the content as text, null for binary content.
	 */
	public String getText() {
		return (type == Type.TEXT) ? new String(bytes, StandardCharsets.UTF_8) : null;
	}
}
