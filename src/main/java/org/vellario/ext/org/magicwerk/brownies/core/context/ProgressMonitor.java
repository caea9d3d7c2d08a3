package org.vellario.ext.org.magicwerk.brownies.core.context;

import org.vellario.ext.org.slf4j.Logger;

/**
 * Tracks the progress of a long running operation: the number of units done so far and the current item are logged
 * at debug level.
 */
public class ProgressMonitor {

	private final Logger log;
	/**
	 * This is null until setUnit is called, and is then logged as "null".
	 */
	private String unit;

	ProgressMonitor(Logger log) {
		this.log = log;
	}

	/**
	 * Sets the name of the units counted, e.g. "files".
	 */
	public ProgressMonitor setUnit(String unit) {
		this.unit = unit;
		return this;
	}

	/**
	 * Starts tracking.
	 */
	public ProgressMonitor start() {
		log.debug("Start counting {}", unit);
		return this;
	}

	/**
	 * Reports the number of units done and the current item.
	 */
	public void update(int count, Object item) {
		// Example: update(5, "a.txt") with unit "files" logs "5 files: a.txt".
		log.debug("{} {}: {}", count, unit, item);
	}
}
