package org.vellario.ext.org.magicwerk.brownies.collections.helper;

import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;

/**
 * Stream collectors for GapList.
 */
public class GapLists {

	/**
	 * Returns a collector which collects the elements into a GapList.
	 */
	public static <T> Collector<T, ?, GapList<T>> toGapList() {
		// Each collect creates a new list with the no-argument constructor.
		return Collectors.toCollection(GapList::new);
	}
}
