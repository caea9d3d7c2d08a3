/*
 * Checks ExceptionTools: finding the class and method where an exception was thrown, printing full
 * and cut stack traces, wrapping checked exceptions, walking cause chains, and collecting failures
 * with Releaser.
 */
package org.vellario.ext.org.magicwerk.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

public class ExceptionToolsTest {

	/**
	 * Throws from a known method so the origin lookups have a fixed frame to report.
	 */
	static void fail() throws IOException {
		throw new IOException("disk");
	}

	@Test
	public void testOriginAndStackTrace() {
		IOException e = expectThrows(IOException.class, ExceptionToolsTest::fail);
		// The origin is the top frame of e's stack trace, the throw inside fail.
		assertEquals(ExceptionTools.getOriginClassName(e), ExceptionToolsTest.class.getName());
		assertEquals(ExceptionTools.getOriginMethodName(e), "fail");

		RuntimeException outer = new RuntimeException("outer", e);
		String full = ExceptionTools.getStackTrace(outer);
		assertTrue(full.startsWith("java.lang.RuntimeException: outer"));
		String cut = ExceptionTools.getStackTrace(outer, ExceptionToolsTest.class.getName());
		String[] lines = cut.split("\n");
		// Each section ends with its first frame of this class, the cause section starts again
		assertEquals(lines[0], "java.lang.RuntimeException: outer");
		assertTrue(lines[1].startsWith("\tat " + ExceptionToolsTest.class.getName()));
		assertTrue(lines[2].startsWith("Caused by: java.io.IOException: disk"));
		assertTrue(lines[3].startsWith("\tat " + ExceptionToolsTest.class.getName() + ".fail"));
		assertEquals(lines.length, 4);
	}

	@Test
	public void testWrapAndThrow() {
		IOException checked = new IOException("io");
		// A checked exception comes back inside a WrapperException with itself as cause, while an
		// unchecked one is returned as it is.
		RuntimeException wrapped = ExceptionTools.wrap(checked);
		assertTrue(wrapped instanceof WrapperException);
		assertSame(wrapped.getCause(), checked);
		IllegalStateException unchecked = new IllegalStateException();
		assertSame(ExceptionTools.wrap(unchecked), unchecked);

		// The exception that escapes is the very same IOException, not a wrapper.
		Exception thrown = expectThrows(IOException.class, () -> {
			throw ExceptionTools.throwException(checked);
		});
		assertSame(thrown, checked);
		expectThrows(NullPointerException.class, () -> ExceptionTools.throwException(null));
	}

	@Test
	public void testCauses() {
		IOException base = new IOException("base");
		// Builds the chain top -> mid -> base, where mid has no message of its own.
		IllegalStateException mid = new IllegalStateException(null, base);
		RuntimeException top = new WrapperException(mid);

		// The base cause is the innermost throwable of the chain; one without a cause is its own
		// base.
		assertSame(ExceptionTools.getBaseCause(top), base);
		assertSame(ExceptionTools.getBaseCause(base), base);
		assertEquals(ExceptionTools.getThrowables(top), Arrays.asList(top, mid, base));
		assertEquals(ExceptionTools.getMessages(base), List.of("base"));
		// isCause(a, b) holds when b lies in a's cause chain, so it is not symmetric.
		assertTrue(ExceptionTools.isCause(top, base));
		assertFalse(ExceptionTools.isCause(base, top));
		// The wrapper is skipped, a throwable without message shows its class name
		assertEquals(ExceptionTools.getMessage(top), "java.lang.IllegalStateException: base (IOException)");
	}

	@Test
	public void testReleaser() {
		// call returns the callable's result, or records the failure and returns null; with
		// nothing recorded, throwIf does nothing.
		ExceptionTools.Releaser releaser = new ExceptionTools.Releaser();
		assertEquals(releaser.call(() -> "ok"), "ok");
		releaser.throwIf(null);

		IOException e1 = new IOException("1");
		assertNull(releaser.call(() -> {
			throw e1;
		}));
		// One recorded failure is thrown as the cause of an IllegalArgumentException.
		IllegalArgumentException single = expectThrows(IllegalArgumentException.class, () -> releaser.throwIf(null));
		assertSame(single.getCause(), e1);

		releaser.call(() -> {
			throw new IOException("2");
		});
		List<Throwable> handled = new ArrayList<>();
		// After a second failure, the thrown exception carries two suppressed throwables and is
		// also passed to the handler.
		IllegalArgumentException multi = expectThrows(IllegalArgumentException.class, () -> releaser.throwIf(handled::add));
		assertEquals(multi.getSuppressed().length, 2);
		assertEquals(handled, List.of(multi));
	}
}
