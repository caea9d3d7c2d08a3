package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Unchecked exception wrapping a (checked) exception.
 */
public class WrapperException extends RuntimeException {

	/**
	 * Wraps the throwable.
	 */
	public WrapperException(Throwable cause) {
		// RuntimeException(Throwable) takes cause.toString() as the message.
		super(cause);
	}
}
