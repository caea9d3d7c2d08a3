/*
 * Reads management data from a JMX MBean server and converts it into typed proxies or JSON values.
 * The memory and garbage collector beans are found by object name queries and wrapped in platform
 * MXBean proxies bound to the given connection. For generic beans, getMBeanInfo supplies the
 * attribute metadata that getMBeanValues then uses to read each readable attribute. Each attribute
 * value passes through getValue, which recurses into composite, tabular and array values to build
 * a JSON tree. Checked JMX exceptions are rethrown as WrapperException, so callers only see
 * unchecked exceptions.
 */
package org.vellario.ext.org.magicwerk.brownies.core;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;

import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;
import org.vellario.ext.org.magicwerk.brownies.core.json.JsonArray;
import org.vellario.ext.org.magicwerk.brownies.core.json.JsonObject;
import org.vellario.ext.org.magicwerk.brownies.core.json.JsonPrimitive;
import org.vellario.ext.org.magicwerk.brownies.core.json.JsonValue;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;

//@formatter:off
/**
 * MBean related tool methods.
 */
//@formatter:on
public class MBeanTools {

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Return MBean for memory management.
	 * 
	 * @see java.lang.management.MemoryMXBean
	 * @see java.lang.management.ManagementFactory#getMemoryMXBean()
	 */
	public static MemoryMXBean getMemoryMXBean(MBeanServerConnection mbs) {
		try {
			// The name has no wildcard, so the query matches at most the one memory bean, which
			// getSingle takes from the set.
			Set<ObjectName> names = mbs.queryNames(new ObjectName("java.lang:type=Memory"), null);
			ObjectName on = ICollectionTools.getSingle(names);
			// The proxy forwards each MemoryMXBean call over the given connection, so this also
			// works for a remote server.
			return ManagementFactory.newPlatformMXBeanProxy(mbs, on.toString(), MemoryMXBean.class);
		} catch (Exception e) {
			// This covers both a malformed object name and I/O failures from the connection.
			throw new WrapperException(e);
		}
	}

	/**
	 * Return MBean for garbage collector management.
	 * 
	 * @see java.lang.management.GarbageCollectorMXBean
	 * @see java.lang.management.ManagementFactory#getGarbageCollectorMXBeans()
	 */
	public static IList<GarbageCollectorMXBean> getGarbageCollectorMXBeans(MBeanServerConnection mbs) {
		try {
			// The pattern name=* matches every garbage collector bean, so one proxy is added per
			// collector, in the set's iteration order.
			Set<ObjectName> gcnames = mbs.queryNames(new ObjectName("java.lang:type=GarbageCollector,name=*"), null);
			IList<GarbageCollectorMXBean> gcBeans = GapList.create();
			for (ObjectName on : gcnames) {
				gcBeans.add(ManagementFactory.newPlatformMXBeanProxy(mbs, on.toString(), GarbageCollectorMXBean.class));
			}
			return gcBeans;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return platform MBean server.
	 *  
	 * @see java.lang.management.ManagementFactory#getPlatformMBeanServer()
	 */
	public static MBeanServer getPlatformMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Return meta information about all MBeans of specified MBean server.
	 */
	public static IList<MBeanInfo> getMBeanInfos(MBeanServer beanServer) {
		IList<MBeanInfo> mbis = GapList.create();

		// A null name and a null query together match every registered bean.
		Set<ObjectInstance> beans = beanServer.queryMBeans(null, null);
		for (ObjectInstance instance : beans) {
			// If any single bean's info cannot be read, getMBeanInfo throws a WrapperException and
			// no partial list is returned.
			MBeanInfo mbi = getMBeanInfo(beanServer, instance.getObjectName());
			mbis.add(mbi);
		}
		return mbis;
	}

	/**
	 * Return meta information about specified MBean.
	 * 
	 * @see javax.management.MBeanInfo
	 */
	public static MBeanInfo getMBeanInfo(MBeanServer beanServer, ObjectName name) {
		try {
			return beanServer.getMBeanInfo(name);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Return current values of specified MBean as a JSON object.
	 */
	public static JsonObject getMBeanValues(MBeanServer beanServer, ObjectName beanName, MBeanInfo beanInfo, boolean nest) {
		JsonObject obj = new JsonObject();
		JsonObject attrs;
		// With nest, the result is shaped as {beanName: {attr: value}}; without it, the attributes
		// sit directly in the returned object.
		if (nest) {
			attrs = new JsonObject();
			obj.add(beanName.toString(), attrs);
		} else {
			attrs = obj;
		}

		MBeanAttributeInfo[] attrInfo = beanInfo.getAttributes();
		for (MBeanAttributeInfo attr : attrInfo) {
			// Write-only attributes are skipped because they have no value that can be read.
			if (attr.isReadable()) {
				// A failing getter aborts the whole method with a WrapperException instead of
				// skipping that attribute.
				Object attrValue = MBeanTools.getMBeanAttribute(beanServer, beanName, attr.getName());

				JsonValue val = getValue(attrValue);
				attrs.add(attr.getName(), val);
			}
		}
		return obj;
	}

	/**
	 * The composite, tabular and array cases are checked first so that they become nested JSON;
	 * any other value is wrapped as a single primitive.
	 */
	static JsonValue getValue(Object val) {
		if (val instanceof CompositeData)
			return getCompositeData((CompositeData) val);
		if (val instanceof TabularData)
			return getTabularData((TabularData) val);
		if (ArrayTools.isArray(val))
			return getArrayData(val);

		return new JsonPrimitive(val);
	}

	static JsonArray getArrayData(Object array) {
		JsonArray arr = new JsonArray();
		// Each element goes back through getValue, so arrays of arrays or of composite values are
		// converted recursively.
		List<?> list = ArrayTools.toList(array);
		for (Object obj : list) {
			arr.add(getValue(obj));
		}
		return arr;
	}

	static JsonObject getCompositeData(CompositeData cd) {
		JsonObject obj = new JsonObject();
		CompositeType ct = cd.getCompositeType();
		// The keys come from the composite type, so each item that the type declares becomes one
		// JSON member.
		Set<String> keys = ct.keySet();
		for (String key : keys) {
			obj.add(key, getValue(cd.get(key)));
		}
		return obj;
	}

	static JsonArray getTabularData(TabularData td) {
		JsonArray arr = new JsonArray();
		// values() is declared as Collection<?>, and the cast relies on tabular rows being
		// CompositeData; each row becomes one object, and the table's index structure is not kept.
		Collection<CompositeData> rows = (Collection<CompositeData>) td.values();
		for (CompositeData row : rows) {
			arr.add(getCompositeData(row));
		}
		return arr;
	}

	/**
	 * Read an MBean attribute, wrapping a possible exception.
	 */
	public static Object getMBeanAttribute(MBeanServer beanServer, ObjectName on, String attrName) {
		try {
			// JMX declares several checked exceptions here, for example for an unknown bean or
			// attribute, and all of them are wrapped below.
			return beanServer.getAttribute(on, attrName);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Create an object name, wrapping a possible exception.
	 */
	public static ObjectName createObjectName(String name) {
		try {
			// ObjectName throws the checked MalformedObjectNameException for invalid syntax.
			return new ObjectName(name);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

}
