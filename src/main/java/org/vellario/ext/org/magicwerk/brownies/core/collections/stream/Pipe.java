package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * A pipe contains multiple handlers to transform data.
 * 
 * Data is accumulated inside an intermediate buffer until a complete piece of data can be transformed.
 */
// TBD: use separate source and target concept
public class Pipe<T> implements PipeData<T> {

	IList<PipeHandler<T>> handlers = GapList.create();
	PipeEntry<T> value = new PipeEntry<>(null, null);

	List<T> srcList;
	IList<T> tgtList;

	IList<PipeEntry<T>> buf0;
	IList<PipeEntry<T>> buf1;

	IList<PipeEntry<T>> srcBuf;
	IList<PipeEntry<T>> tgtBuf = GapList.create();

	boolean hasTgtBegin;
	boolean hasTgtEnd;

	public Pipe<T> addHandler(PipeHandler<T> handler) {
		this.handlers.add(handler);
		return this;
	}

	/**
	 * The two buffers take turns: the last target becomes the source, and the old source is
	 * cleared for reuse. Entries a handler left unread are dropped here.
	 */
	void switchBuf() {
		IList<PipeEntry<T>> newTgtBuf = this.tgtBuf == this.buf0 ? this.buf1 : this.buf0;
		this.srcBuf = this.tgtBuf;
		this.tgtBuf = newTgtBuf;

		this.tgtBuf.clear();
		this.hasTgtBegin = false;
		this.hasTgtEnd = false;
	}

	/**
	 * Each handler reads the output of the one before. With no handlers, the same list instance is
	 * returned.
	 */
	public IList<T> handle(IList<T> srcList) {

		int numHandlers = this.handlers.size();
		if (numHandlers == 0) {
			// Without handlers, the input is returned unchanged
			return srcList;
		}

		this.buf0 = GapList.create();
		this.buf1 = GapList.create();

		this.srcBuf = this.buf0;
		this.tgtBuf = this.buf1;

		// Initialize first/last buffer line
		this.tgtBuf.add(PipeEntry.of(PipeEntry.Type.BEGIN));
		// The input is wrapped in BEGIN and END entries so the first handler sees a framed stream.
		srcList.forEach(e -> this.tgtBuf.add(PipeEntry.of(e)));
		this.tgtBuf.add(PipeEntry.of(PipeEntry.Type.END));

		switchBuf();

		for (int i = 0; i < numHandlers; i++) {
			PipeHandler<T> handler = this.handlers.get(i);
			handler.handle(this);
			if (i < numHandlers - 1) {
				// Missing markers are added so every handler after the first also gets framed
				// input.
				if (!this.hasTgtBegin) {
					this.tgtBuf.addFirst(PipeEntry.of(PipeEntry.Type.BEGIN));
				}
				if (!this.hasTgtEnd) {
					this.tgtBuf.addLast(PipeEntry.of(PipeEntry.Type.END));
				}
				switchBuf();
			}
		}

		this.tgtList = GapList.create();

		// Get last buffered line
		int begin = this.hasTgtBegin ? 1 : 0;
		// Markers are stripped only if the last handler wrote them itself; for the last handler
		// they are never added.
		int end = this.hasTgtEnd ? this.tgtBuf.size() - 1 : this.tgtBuf.size();
		for (int i = begin; i < end; i++) {
			this.tgtList.add(this.tgtBuf.get(i).value);
		}
		return this.tgtList;
	}

	// PipeData

	@Override
	public void write(PipeEntry<T> entry) {
		// BEGIN is only allowed as the first entry of the target, END only once, and no value
		// after END.
		if (entry.getType() == PipeEntry.Type.BEGIN) {
			// TBD: forbid writing next begin/end after end
			CheckTools.check(this.tgtBuf.isEmpty());
			this.hasTgtBegin = true;
		} else if (entry.getType() == PipeEntry.Type.END) {
			// TBD: forbid after end, allow only one END
			CheckTools.check(!this.hasTgtEnd);
			this.hasTgtEnd = true;
		} else {
			// TBD: forbid value after end
			CheckTools.check(!this.hasTgtEnd);
		}
		this.tgtBuf.add(entry);
	}

	@Override
	public void writeValue(T val) {
		CheckTools.check(!this.hasTgtEnd);
		this.tgtBuf.add(PipeEntry.of(val));
	}

	@Override
	public PipeEntry<T> read() {
		return this.srcBuf.pollFirst();
	}

	@Override
	public T readValue() {
		PipeEntry<T> entry = this.srcBuf.pollFirst();
		// Skips BEGIN and END markers. Null is returned when the source is empty, and also
		// for a stored null value.
		while (entry != null && !entry.hasValue()) {
			entry = this.srcBuf.pollFirst();
		}
		if (entry != null) {
			return entry.getValue();
		} else {
			return null;
		}
	}

	@Override
	public void unreadValue(T val) {
		// Pushed to the front, so the next read returns this value.
		this.srcBuf.addFirst(PipeEntry.of(val));
	}

	@Override
	public void unread(PipeEntry<T> entry) {
		this.srcBuf.addFirst(entry);
	}

	@Override
	public void copy() {
		// Goes through write so the marker rules also apply to copied entries.
		while (true) {
			PipeEntry<T> entry = read();
			if (entry == null)
				break;
			write(entry);
		}
	}

	@Override
	public void skip() {
		while (true) {
			PipeEntry<T> entry = read();
			if (entry == null)
				break;
		}
	}

}
