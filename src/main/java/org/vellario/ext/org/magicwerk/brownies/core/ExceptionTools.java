package org.vellario.ext.org.magicwerk.brownies.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.vellario.ext.org.apache.commons.lang3.exception.ExceptionUtils;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringAdder;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;

public class ExceptionTools {

	private static final String WRAPPER_EXCEPTION = "org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException";

	/**
	 * Returns the name of the class throwing the exception.
	 */
	public static String getOriginClassName(Throwable throwable) {
		StackTraceElement[] sts = throwable.getStackTrace();
		return sts != null && sts.length > 0 ? sts[0].getClassName() : null;
	}

	/**
	 * Returns the name of the method where the exception is thrown.
	 */
	public static String getOriginMethodName(Throwable throwable) {
		StackTraceElement[] sts = throwable.getStackTrace();
		return sts != null && sts.length > 0 ? sts[0].getMethodName() : null;
	}

	/**
	 * Formats a stack trace up to method starting with specified text.
	 * For example, using "main" should include only stack trace up to
	 * call of main method while using "org.eclipse" should show what
	 * has called inside Eclipse.
	 * @param throwable Throwable to use
	 * @param startWith specifies start of method name
	 * @return formatted stack
	 */
	public static String getStackTrace(Throwable throwable, String startWith) {
		// Frames are printed up to and including the first one starting with startWith. Output
		// resumes at each "Caused by:" line, so every cause section is trimmed the same way.
		String stop = "\tat " + startWith;
		String start = "Caused by:";
		String stackTrace = getStackTrace(throwable);
		List<String> lines = TextTools.splitLines(stackTrace);
		StringPrinter buf = new StringPrinter().setElemMarker("\n");
		boolean print = true;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// The start check comes before adding and the stop check after, so both the "Caused
			// by:" line and the matching frame are kept.
			if (line.startsWith(start))
				print = true;
			if (print)
				buf.add(line);
			if (line.startsWith(stop))
				print = false;
		}
		return buf.toString();
	}

	/**
	 * Returns the stack trace of a throwable.
	 * @param throwable Throwable to use
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	// ------------------------------------------------------------------------

	/**
	 * Wraps a throwable with an exception (in most cases a WrapperException).
	 * If the throwable is a RuntimeException, it is returned unchanged.
	 */
	public static RuntimeException wrap(Throwable throwable) {
		if (throwable instanceof RuntimeException)
			return (RuntimeException) throwable;
		else
			return new WrapperException(throwable);
	}

	/**
	 * Throws an exception directly, even if the exception does not extend RuntimeException. 
	 * This is possible because generic type E (used to catch an exception) is mapped to RuntimeException.
	 */
	public static RuntimeException throwException(Throwable throwable) {
		// The return value is never reached. Callers can write "throw throwException(t)" so the
		// compiler sees that the statement does not complete.
		CheckTools.checkNonNull(throwable, "throwable");
		doThrowException(throwable);
		return null;
	}

	@SuppressWarnings("unchecked")
	static <E extends Throwable> void doThrowException(Throwable throwable) throws E {
		// E is inferred as RuntimeException at the call site. The cast is erased, so a checked
		// exception passes without a throws clause and without a ClassCastException.
		throw (E) throwable;
	}

	/**
	 * Returns the ultimate cause of the specified throwable.
	 * If the input argument does not have a cause (getCause() returns null), the same throwable is returned.
	 */
	public static Throwable getBaseCause(Throwable throwable) {
		// getRootCause returns null when there is no cause, in which case the throwable itself is
		// returned.
		return FuncTools.nvl(ExceptionUtils.getRootCause(throwable), throwable);
	}

	/**
	 * Returns the list of exception messages obtained with {@link Throwable#getMessage}
	 * @param throwable throwable to use
	 * @return list of messages
	 */
	public static List<String> getMessages(Throwable throwable) {
		List<Throwable> throwables = ExceptionTools.getThrowables(throwable);
		return ICollectionTools.map(throwables, Throwable::getMessage, GapList<String>::new);
	}

	/**
	 * Returns the list of exception causes, starting with the specified <code>throwable</code>.
	 */
	public static List<Throwable> getThrowables(Throwable throwable) {
		return ExceptionUtils.getThrowableList(throwable);
	}

	/**
	 * Returns the indicated cause is really a cause of the indicated throwable.
	 */
	public static boolean isCause(Throwable throwable, Throwable cause) {
		// The list starts with throwable itself, so isCause(t, t) is true.
		return ExceptionUtils.getThrowableList(throwable).contains(cause);
	}

	/**
	 * Formats a throwable message including sub-exceptions.
	 * @param throwable Throwable to use
	 */
	public static String getMessage(Throwable throwable) {
		StringAdder adder = new StringAdder(": ");
		while (throwable != null) {
			// Wrapper exceptions are skipped by class name suffix, so only the wrapped messages
			// appear.
			if (!throwable.getClass().getName().endsWith(WRAPPER_EXCEPTION)) {
				String msg = throwable.getMessage();
				String text;
				if (msg == null) {
					// Without a message the fully qualified class name stands in. Otherwise the
					// output looks like "bad input (IllegalStateException): not found
					// (IOException)".
					text = throwable.getClass().getName();
				} else {
					text = msg + " (" + throwable.getClass().getSimpleName() + ")";
				}
				adder.add(text);
			}
			throwable = throwable.getCause();
		}
		return adder.toString();
	}

	// ------------------------------------------------------------------------

	/**
	 * Releaser is a utility class to assist users of Closeable to ensure that all resources are free, even in case
	 * of errors.
	 * @see #call(Callable)
	 * @see #throwIf(Consumer)
	 */
	public static class Releaser {

		/** Collected exceptions */
		private List<Throwable> errors = new ArrayList<Throwable>();

		public Releaser() {
		}

		/**
		 * Call a Callable capturing exceptions.
		 * If the call fails, the exception is collected and null is returned.
		 * Exceptions can be later checked using {@link #throwIf(Consumer)}.
		 */
		public <T> T call(Callable<T> callable) {
			try {
				return callable.call();
			} catch (Throwable t) {
				// Throwable is caught, so Errors are collected too. A failed call and a call that
				// returned null both give null.
				errors.add(t);
				return null;
			}
		}

		/**
		 * Throws an exception if any call failed, else does nothing.
		 * @param handler called with the exception before it is thrown (may be null)
		 */
		public void throwIf(Consumer<Throwable> handler) {
			RuntimeException error = null;
			int size = errors.size();
			// A single error becomes the cause, several become suppressed exceptions. The list is
			// never cleared, so a second throwIf throws again.
			if (size == 1) {
				error = new IllegalArgumentException("See causing exception", errors.get(0));
			} else if (size > 1) {
				error = new IllegalArgumentException("See suppressed exceptions");
				for (Throwable t : errors) {
					error.addSuppressed(t);
				}
			}
			if (error != null) {
				if (handler != null) {
					// If the handler itself throws, that exception propagates instead of error.
					handler.accept(error);
				}
				throw error;
			}
		}
	}
}
