package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Unchecked exception thrown when an operation stops because its thread was interrupted or it was cancelled.
 */
public class InterruptException extends RuntimeException {
}
