package org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.vellario.ext.org.magicwerk.brownies.core.files.PathTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IDirectory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IEntry;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.ISession;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.EntryProperty;
import org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties.IEntryPropertyFactory;

/**
 * Cached information about an entry of a {@link FsSessionInfo}. The entry is loaded from the session responsible for
 * its path when first needed, and loaded again when it is stale (see {@link FsSessionInfo#isStale}); its properties
 * are then dropped. Properties not known yet are computed by the factory registered for their name.
 */
public abstract class FsEntryInfo implements IEntry {

	final FsSessionInfo session;
	final String path;
	IEntry entry;
	/**
	 * Time of the last setEntry, checked against session.isStale.
	 */
	long loadTime;
	/**
	 * Property cache, cleared whenever the entry is set.
	 */
	final Map<String, EntryProperty> props = new HashMap<>();

	FsEntryInfo(FsSessionInfo session, IEntry entry) {
		this(session, entry.getPath());
		// Setting the entry right away stamps loadTime, so it is not loaded again until stale.
		setEntry(entry);
	}

	FsEntryInfo(FsSessionInfo session, String path) {
		this.session = session;
		this.path = path;
	}

	/**
	 * Returns the entry of the underlying session, loading it if it is not loaded yet or stale. An entry loaded before
	 * is loaded again from its own session.
	 */
	public IEntry getIEntry() {
		if (entry == null || session.isStale(loadTime)) {
			// A stale entry is reloaded from the session it came from; only the first load asks
			// for the session responsible for path.
			ISession s = (entry != null) ? entry.getSession() : session.getSession(path);
			setEntry(s.getEntry(path));
		}
		return entry;
	}

	void setEntry(IEntry entry) {
		this.entry = entry;
		this.loadTime = System.currentTimeMillis();
		// Dropping the properties keeps values of an older load from being mixed with the new
		// entry.
		props.clear();
	}

	/**
	 * Returns the value of the property, computing it with the factory registered for its name if needed, null if
	 * there is no such property.
	 */
	public Object getValue(String name) {
		// Called first, so a stale entry is reloaded and its properties cleared before the lookup.
		getIEntry();
		EntryProperty prop = props.get(name);
		if (prop == null) {
			IEntryPropertyFactory factory = session.getPropertyFactory(name);
			if (factory != null) {
				// The value is read back from props after apply, so a factory that sets nothing
				// under this name leaves the result null.
				session.apply(factory, this, name);
				prop = props.get(name);
			}
		}
		return (prop != null) ? prop.getValue() : null;
	}

	/**
	 * Sets the property.
	 */
	public void setProperty(EntryProperty prop) {
		props.put(prop.getName(), prop);
		// The session is told of every property set, including those computed by load.
		session.onPropertySet(this, prop);
	}

	/**
	 * Sets the value of the property.
	 */
	public void setValue(String name, Object value) {
		setProperty(new EntryProperty(name, value));
	}

	/**
	 * Returns the value of the property, computing it with the supplier and storing it if it is not known.
	 */
	Object load(String name, Supplier<?> supplier) {
		getIEntry();
		EntryProperty prop = props.get(name);
		if (prop == null) {
			// A null result is stored too, so the supplier runs only once per load.
			prop = new EntryProperty(name, supplier.get());
			setProperty(prop);
		}
		return prop.getValue();
	}

	@Override
	public FsSessionInfo getSession() {
		return session;
	}

	@Override
	public String getName() {
		// Derived from the path alone, so no load is needed.
		return PathTools.getName(path);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public ZonedDateTime getLastModifiedDate() {
		return (ZonedDateTime) load("dateModified", () -> getIEntry().getLastModifiedDate());
	}

	@Override
	public FsDirectoryInfo getParent() {
		IDirectory parent = getIEntry().getParent();
		// Wrapped in the session's directory info; null only for an entry without parent.
		return (parent != null) ? session.getDirectory(parent) : null;
	}

	@Override
	public String toString() {
		return path;
	}
}
