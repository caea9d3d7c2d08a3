package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Collects the lines of a match with an action, from start to end match, and applies the action to them.
 */
class ActionBuffer {

	/**
	 * The lines collected.
	 */
	static class Lines {
		final IList<CharSequence> lines = GapList.create();

		/**
		 * Returns the lines, which the action may change.
		 */
		public IList<CharSequence> getLines() {
			// Returns the live list, not a copy, so changes made by the action are what
			// addConsumeBuffer later reads back from the same list.
			return lines;
		}
	}

	final LinesMatchContext lmc;
	final Lines lines = new Lines();

	ActionBuffer(LinesMatchContext lmc) {
		this.lmc = lmc;
	}

	void addLine(CharSequence line) {
		lines.lines.add(line);
	}

	void applyAction() {
		// The action gets the collected lines and may add, remove or replace them in place.
		lmc.getMatch().action.accept(lines.getLines());
	}
}
