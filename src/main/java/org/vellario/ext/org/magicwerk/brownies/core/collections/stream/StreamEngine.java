package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.List;
import java.util.Optional;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/** Stream handling engine.
 * 
 *
 */
public class StreamEngine<T> implements StreamData<T> {

	// List of handlers to use
	IList<StreamHandler<T>> handlers;
	
	// Source list
	List<T> srcList;
	/**
	 * Index of the next unread source value. Both handle and read advance it.
	 */
	int srcIndex;
	
	// Buffer input and output
	IList<T> bufIn;
	/**
	 * Collects values written by the current handler. It is swapped into bufIn after each handler.
	 */
	IList<T> bufOut;
	
	// Destination list
	IList<T> dstList;
	
	public StreamEngine()
	{
		this.handlers = GapList.create();
	}
	
	public StreamEngine<T> addHandler(StreamHandler<T> handler)
	{
		handlers.add(handler);
		return this;
	}
	
	/** Transform source list into destination list. Output list contains more,
	 * less or same number of values.
	 * 
	 * @param srcList source list
	 * @return destination list
	 */
	public IList<T> handle(List<T> srcList)
	{
		// All state is reset here, so one engine can process several lists one after another.
		this.srcList = srcList;
		this.srcIndex = 0;
		this.bufIn = GapList.create();
		this.bufOut = GapList.create();
		this.dstList = GapList.create();
		
		while (!bufIn.isEmpty() || srcIndex < srcList.size())
		{
			// At least one value in bufIn, or more to come from source
			if (bufIn.isEmpty())
			{
				// Fetch additional value from source
				T val = srcList.get(srcIndex);
				srcIndex++;
				bufIn.add(val);
			}
			
			for (StreamHandler<T> handler: handlers)
			{
				// The handler is called until it has used up its input, so each value it writes
				// is handled by the following handlers only. Its written values form the input of
				// the next handler.
				while (!bufIn.isEmpty())
					handler.handle(this);
				bufIn = bufOut;
				bufOut = GapList.create();
				
				// Everything was consumed, so the remaining handlers are skipped for this round.
				if (bufIn.isEmpty())
					break;
			}
			// All values written by the last handler are emitted.
			dstList.addAll(bufIn);
			bufIn.clear();
		}
		return dstList;
	}
	
	//
	// Implementation of StreamData
	//

	@Override
	public void write(T val) {
		bufOut.add(val);
	}

	@Override
	public Optional<T> read() {
		if (!bufIn.isEmpty())
		{
			T val = bufIn.removeFirst();
			return Optional.of(val);
		}
		else if (srcIndex >= srcList.size())
		{
			return Optional.empty();
		}
		else
		{
			T val = srcList.get(srcIndex);
			srcIndex++;
			return Optional.of(val);
		}
	}

	@Override
	public void unread(T val) {
		// Puts the value back in front of the values not yet read.
		bufIn.add(0, val);
	}
	
	
}
