/*
 * Checks MBeanTools against the platform MBean server: looking up the memory and collector
 * MXBeans, listing MBean infos, and rendering an MBean's attributes as JSON-like text. The
 * platform Memory bean supplies composite data, and Sample, registered under a test name, supplies
 * an array, tabular data and composite data holding an array. Failures of the JMX calls come back
 * as WrapperException with the JMX exception as cause.
 */
package org.vellario.ext.org.magicwerk.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

public class MBeanToolsTest {

	/**
	 * Under the MXBean mapping rules, String[] stays an array, the Map becomes tabular data with
	 * key and value items, and Tagged becomes composite data built from its getters.
	 */
	public interface SampleMXBean {
		String[] getNames();

		Map<String, Integer> getCounts();

		Tagged getTagged();
	}

	public static class Tagged {
		public String[] getTags() {
			return new String[] { "a", "b" };
		}
	}

	public static class Sample implements SampleMXBean {
		@Override
		public String[] getNames() {
			return new String[] { "x", "y" };
		}

		@Override
		public Map<String, Integer> getCounts() {
			return Map.of("a", 1);
		}

		@Override
		public Tagged getTagged() {
			return new Tagged();
		}
	}

	@Test
	public void testMXBeans() {
		MBeanServer mbs = MBeanTools.getPlatformMBeanServer();
		assertTrue(MBeanTools.getMemoryMXBean(mbs).getHeapMemoryUsage().getUsed() > 0);
		IList<GarbageCollectorMXBean> gcs = MBeanTools.getGarbageCollectorMXBeans(mbs);
		// The tool must find exactly as many collectors as the JVM reports.
		assertEquals(gcs.size(), ManagementFactory.getGarbageCollectorMXBeans().size());
		assertFalse(gcs.getFirst().getName().isEmpty());
		assertTrue(MBeanTools.getMBeanInfos(mbs).size() >= gcs.size() + 1);
	}

	@Test
	public void testValues() throws Exception {
		MBeanServer mbs = MBeanTools.getPlatformMBeanServer();
		ObjectName memory = MBeanTools.createObjectName("java.lang:type=Memory");
		MBeanInfo info = MBeanTools.getMBeanInfo(mbs, memory);

		// With false, attributes are keyed by name at the top level; with true they sit under the
		// object name.
		String flat = MBeanTools.getMBeanValues(mbs, memory, info, false).toString();
		// HeapMemoryUsage is composite data, ObjectName a plain value
		assertTrue(flat.matches("\\{.*\"HeapMemoryUsage\":\\{.*\"used\":\\d+.*\\}.*"), flat);
		assertTrue(flat.contains("\"ObjectName\":\"java.lang:type=Memory\""), flat);
		String nested = MBeanTools.getMBeanValues(mbs, memory, info, true).toString();
		assertTrue(nested.startsWith("{\"java.lang:type=Memory\":{\"Verbose\":"), nested);

		ObjectName sample = MBeanTools.createObjectName("test:type=Sample");
		// Registering fails if the name is already in use, so the bean is unregistered in finally
		// even when an assertion fails.
		mbs.registerMBean(new Sample(), sample);
		try {
			// An array and tabular data of key/value rows
			String json = MBeanTools.getMBeanValues(mbs, sample, MBeanTools.getMBeanInfo(mbs, sample), false).toString();
			assertTrue(json.contains("\"Counts\":[{\"key\":\"a\",\"value\":1}]"), json);
			assertTrue(json.contains("\"Names\":[\"x\",\"y\"]"), json);
			// An array inside composite data
			assertTrue(json.contains("\"Tagged\":{\"tags\":[\"a\",\"b\"]}"), json);
		} finally {
			mbs.unregisterMBean(sample);
		}

		ObjectName runtime = MBeanTools.createObjectName("java.lang:type=Runtime");
		// A single attribute read must match the VM name the runtime reports.
		assertEquals(MBeanTools.getMBeanAttribute(mbs, runtime, "VmName"), System.getProperty("java.vm.name"));
		WrapperException e = expectThrows(WrapperException.class, () -> MBeanTools.getMBeanAttribute(mbs, runtime, "NoSuch"));
		assertTrue(e.getCause() instanceof javax.management.AttributeNotFoundException);
	}

	@Test
	public void testCreateObjectName() {
		// A name without a domain and colon is malformed, and the checked exception arrives
		// wrapped.
		WrapperException e = expectThrows(WrapperException.class, () -> MBeanTools.createObjectName("no colon"));
		assertTrue(e.getCause() instanceof MalformedObjectNameException);
	}
}
