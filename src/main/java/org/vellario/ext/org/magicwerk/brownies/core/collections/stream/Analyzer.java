/*
 * Runs each input element from an iterable source through an ordered list of named predicate and
 * consumer pairs, and collects results into an output collection. analyze, or start followed by
 * next and hasNext, walks the input, and for each element tries the handlers in order, by default
 * stopping at the first one that applies. Handlers report back through the shared value and state
 * fields, using setValue, produceValue and advanceState. While an element and a handler are
 * active, they are kept in fields, so every log message can be prefixed with the input and handler
 * name the first time either is logged.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.vellario.ext.ch.qos.logback.classic.Level;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalConsumer;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class Analyzer<C, P, S> {

	static final Logger LOG = LoggerFactory.getLogger(Analyzer.class);

	/** Iterator to produce input collection */
	Iterate<C> inputIterator;

	/** Collection which store produced output data collection */
	Collection<P> outputCollection;

	/**
	 * Class defining handler for a clause.
	 * 
	 * @param <C>   condition type
	 */
	public static class NamedHandler<C> extends ConditionalConsumer.ConditionalConsumerClause<C, C> {

		/** Name of handler */
		String name;

		/**
		 * The name is returned by toString, which is how the handler appears in log prefixes.
		 */
		public NamedHandler(String name, Predicate<C> predicate, Consumer<C> handler) {
			super(predicate, handler);
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}

	}

	/**
	 * Defines handlers of clauses managed by this analyzer.
	 */
	IList<NamedHandler<C>> handlers = GapList.create();

	/**
	 * Defines if several clauses can apply for an input.
	 */
	boolean applySeveralHandlers;

	/**
	 * Activate display of ignored input data.
	 * An input is ignored if not matching any handler.
	 */
	boolean showIgnored = false;

	/** Iterator on input, used during analysis */
	Iterator<C> iter;

	/** Active input data, used for log */
	C activeInput;

	/** Indicate if active input data was already logged, used for log */
	boolean loggedInput;

	/** Active handler, used for log */
	NamedHandler<C> activeHandler;

	/** Indicate if active handler was already logged */
	boolean loggedHandler;

	/**
	 * Generated value to be added to output.
	 */
	P value;

	/**
	 * Used to manage state in multi data analysis.
	 */
	S state;

	public IList<NamedHandler<C>> getHandlers() {
		return this.handlers;
	}

	public Collection<P> getOutput() {
		return this.outputCollection;
	}

	/**
	 * Handlers are tried in the order they were added, so this order decides which handler wins
	 * when several predicates match.
	 */
	public Analyzer<C, P, S> addHandler(String name, Predicate<C> predicate, Consumer<C> handler) {
		CheckTools.checkNonNull(name, "name");
		CheckTools.checkNonNull(predicate, "predicate");
		CheckTools.checkNonNull(handler, "handler");
		this.handlers.add(new NamedHandler<>(name, predicate, handler));
		return this;
	}

	public Analyzer<C, P, S> setInput(Iterate<C> inputIterator) {
		this.inputIterator = inputIterator;
		return this;
	}

	public Analyzer<C, P, S> setOutput(Collection<P> outputCollection) {
		this.outputCollection = outputCollection;
		return this;
	}

	/**
	 * Runs the whole input; start's checks that input and output are set apply here too.
	 */
	public void analyze() {
		// TBD: call start/next
		start();
		while (this.iter.hasNext()) {
			C input = this.iter.next();
			handle(input);
		}
	}

	/**
	 * Must run before next or hasNext, which reject a null iterator; calling it again restarts on
	 * a new iterator from the input.
	 */
	public void start() {
		CheckTools.check(this.inputIterator != null, "inputIterator must be set");
		CheckTools.check(this.outputCollection != null, "outputCollection must be set");
		this.iter = this.inputIterator.iterator();
	}

	/**
	 * Returns null at the end of the input, so a null element in the input cannot be told apart
	 * from the end here.
	 */
	public C next() {
		C input;

		CheckTools.checkNonNull(this.iter, "call analyze/start first");
		if (this.iter.hasNext()) {
			input = this.iter.next();
		} else {
			input = null;
		}
		return input;
	}

	public boolean hasNext() {
		CheckTools.checkNonNull(this.iter, "call analyze/start first");
		return this.iter.hasNext();
	}

	/**
	 * Counts the handlers that applied; if applySeveralHandlers is false, the loop stops after the
	 * first, so the count is at most 1. The finally block clears the active input even if a
	 * handler throws, so later log messages are not tagged with a stale input.
	 */
	void handle(C input) {
		this.activeInput = input;
		try {
			int numApplied = 0;
			for (NamedHandler<C> handler : this.handlers) {
				boolean applied = handle(input, handler);
				if (applied) {
					numApplied++;
					if (!this.applySeveralHandlers)
						break;
				}
			}

			if (this.showIgnored && numApplied == 0) {
				debug("ignored");
			}
		} finally {
			this.activeInput = null;
			this.loggedInput = false;
		}
	}

	/**
	 * Calls doApply, with the input passed as both arguments, only if canApply returns true for
	 * it.
	 */
	boolean handle(C input, NamedHandler<C> handler) {
		boolean applied;

		this.activeHandler = handler;
		try {
			if (!handler.canApply(input)) {
				applied = false;
			} else {
				handler.doApply(input, input);
				applied = true;
			}
		} finally {
			this.activeHandler = null;
			this.loggedHandler = false;
		}

		return applied;
	}

	public P getValue() {
		return this.value;
	}

	public S getState() {
		return this.state;
	}

	//
	// States
	//

	public void setState(S state) {
		info("Set state to " + state);

		this.state = state;
	}

	public void setValue(P value) {
		info("Set value to " + value);

		this.value = value;
	}

	/**
	 * Adds the current value without resetting it, so calling this twice adds the same value
	 * twice.
	 */
	public void produceValue() {
		info("Produce value to " + this.value);

		this.outputCollection.add(this.value);
	}

	/**
	 * The state is compared with == to expected, so only the identical reference matches, for
	 * example the same enum constant. On a match, advance (if not null) becomes the state through
	 * setState, which logs it. On a mismatch, fallback (if not null) is set directly, without an
	 * info log, and the message is logged as an error or a warning.
	 */
	public boolean advanceState(S expected, S advance, S fallback, boolean error) {

		boolean res;

		this.state = getState();
		if (getState() == expected) {
			// OK
			res = true;
			if (advance != null) {
				setState(advance);
			}
		} else {
			res = false;
			String msg = "Unexpected state: expected " + expected + ", found " + this.state;
			if (fallback != null) {
				this.state = fallback;
				msg += ", resetting to " + fallback;
			}
			log(msg, error);
		}

		return res;
	}

	void log(String msg, boolean error) {
		if (error) {
			error(msg);
		} else {
			warn(msg);
		}
	}

	// Logging

	public void error(String msg) {
		LOG.error("{}", getLogMessage(Level.ERROR, msg));
		CheckTools.error(msg);
	}

	public void warn(String msg) {
		LOG.warn("{}", getLogMessage(Level.WARN, msg));
	}

	public void info(String msg) {
		LOG.info("{}", getLogMessage(Level.INFO, msg));
	}

	public void debug(String msg) {
		LOG.debug("{}", getLogMessage(Level.DEBUG, msg));
	}

	/**
	 * The input and handler lines are added only the first time for each, so messages in one
	 * handler get, for example, "Input: x", then "- Handler: h" and "-- INFO: msg", and later
	 * messages get only the "--" line.
	 */
	String getLogMessage(Level level, String msg) {
		String buf = "";
		if (this.activeInput != null && !this.loggedInput) {
			buf += "Input: " + this.activeInput + "\n";
			this.loggedInput = true;
		}
		if (this.activeHandler != null && !this.loggedHandler) {
			buf += "- Handler: " + this.activeHandler + "\n";
			this.loggedHandler = true;
		}
		buf += "-- " + level + ": " + msg;
		return buf;
	}

}
