package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Unchecked exception wrapping a (checked) exception.
 */
public class WrapperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the throwable.
	 */
	public WrapperException(Throwable cause) {
		super(cause);
	}
}
