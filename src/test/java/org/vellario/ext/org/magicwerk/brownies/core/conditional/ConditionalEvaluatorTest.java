/*
 * Checks ConditionalEvaluator, which wraps a conditional operator, predicate, function or consumer
 * and counts, for each input, which clause applied. Counters come one per clause, then default and
 * total, with nested conditionals adding their own. The Mode sets what is kept: VALUES keeps the
 * inputs per clause and a map from value to predicate, STATS only counts, and PREDICATE makes
 * toString list the clauses themselves.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Predicate;

import org.testng.annotations.Test;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.ch.qos.logback.classic.spi.ILoggingEvent;
import org.vellario.ext.ch.qos.logback.core.read.ListAppender;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalEvaluator.ConditionalBaseEval;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalEvaluator.Mode;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

public class ConditionalEvaluatorTest {

	@Test
	public void testEval() {
		Predicate<String> isA = Predicates.is("a");
		// A conditional added as a clause gets its own clause, default and total counters.
		ConditionalOperator<String> nested = new ConditionalOperator<String>().add(Predicates.is("b"), s -> "B");
		ConditionalOperator<String> co = new ConditionalOperator<String>().add(isA, s -> "A").add(nested);
		ConditionalEvaluator.ConditionalOperatorEval<String> eval = ConditionalEvaluator.eval(co, Mode.VALUES);
		eval.setLog(true);
		assertEquals(eval.apply("a"), "A");
		assertEquals(eval.getAppliedTestPredicate(), isA);
		assertEquals(eval.apply("b"), "B");
		assertEquals(eval.apply("a"), "A");
		// "c" matches neither clause, so the input comes back unchanged and the default clause
		// counts as applied.
		assertEquals(eval.apply("c"), "c");
		assertTrue(eval.getAppliedTestPredicate() instanceof ConditionalBaseEval.DefaultClausePredicate);

		// counters: clause "a", nested clause "b", nested default and total, default and total
		assertEquals(eval.getApplyCounters().map(c -> c.getCount()), Arrays.asList(2, 1, 0, 1, 1, 4));
		assertEquals(eval.getApplyCounters().get(0).getValues(), Arrays.asList("a", "a"));
		assertTrue(eval.getApplyPredicateMap().isEmpty()); // only predicate clauses are mapped
		// Two children, one for each clause added to co.
		assertEquals(eval.getApplyTree().getNumChildren(), 2);
		String text = eval.toString();
		// toString prints total and default with their inputs before the clauses, and the nested
		// operator one tab deeper.
		assertTrue(text.startsWith("ConditionalOperator\n\tTOTAL 4 [a, b, a, c]\n\tDEFAULT 1 [c]\n\tis a -> "), text);
		assertTrue(text.contains("ConditionalOperator\n\t\tTOTAL 1 [b]\n"), text);
	}

	@Test
	public void testModes() {
		Predicate<String> isA = Predicates.is("a");
		ConditionalPredicate<String> cp = new ConditionalPredicate<String>().add(isA).add(Predicates.is("b"));
		ConditionalEvaluator.ConditionalPredicateEval<String> eval = ConditionalEvaluator.eval(cp, Mode.VALUES);
		Arrays.asList("a", "c").forEach(eval::test);
		// The map sends each accepted value to the predicate that accepted it; "c" matched
		// nothing.
		assertEquals(eval.getApplyPredicateMap().get("a"), isA);
		assertEquals(eval.getUsedClauses().map(c -> c.type), Arrays.asList(ConditionalEvaluator.ApplyCounter.Type.CLAUSE,
				ConditionalEvaluator.ApplyCounter.Type.TOTAL));
		// Only the clause for "b" never applied.
		assertEquals(eval.getUnusedClauses().size(), 1);

		ConditionalEvaluator.ConditionalPredicateEval<String> stats = ConditionalEvaluator.eval(cp, Mode.STATS);
		// canApply before the first apply
		assertTrue(stats.canApply("a"));
		stats.test("a");
		// STATS keeps counts but neither input lists nor the predicate map.
		assertNull(stats.getApplyCounters().get(0).getValues());
		assertNull(stats.getApplyPredicateMap());
		ConditionalEvaluator.ConditionalPredicateEval<String> pred = ConditionalEvaluator.eval(cp, Mode.PREDICATE);
		pred.test("b");
		assertEquals(pred.getAppliedTestPredicate().toString(), "is b");
		// In PREDICATE mode toString lists each clause on its own line instead of counters.
		assertEquals(pred.toString(), "ConditionalPredicate\n\t" + cp.getClauses().get(0) + "\n\t" + cp.getClauses().get(1) + "\n");
	}

	@Test
	public void testFunctionAndConsumer() {
		ConditionalFunction<String, Integer> cf = new ConditionalFunction<String, Integer>().add(Predicates.is("a"), 1);
		// the default of a sub-conditional is reported as applied
		ConditionalFunction<String, Integer> sub = new ConditionalFunction<String, Integer>().add(Predicates.is("b"), 2);
		// sub sits behind allow(), so "c" enters it and, matching nothing there, reports sub's
		// default.
		cf.add(Predicates.allow(), sub);
		ConditionalEvaluator.ConditionalFunctionEval<String, Integer> fe = ConditionalEvaluator.eval(cf, Mode.STATS);
		fe.apply("b");
		fe.apply("c");
		assertTrue(fe.getAppliedTestPredicate() instanceof ConditionalBaseEval.DefaultClausePredicate);
		// Captures the evaluator's log events; the appender is detached in finally so it does not
		// outlive this check.
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) ConditionalEvaluator.LOG).addAppender(log);
		try {
			assertEquals(fe.apply("a"), Integer.valueOf(1));
		} finally {
			((Logger) ConditionalEvaluator.LOG).detachAppender(log);
		}
		// without setLog, clauses log nothing
		assertEquals(log.list.size(), 0);
		// "a", "b" and "c" together have used every clause.
		assertEquals(fe.getUnusedClauses().size(), 0);

		ConditionalConsumer<String, String> cc = new ConditionalConsumer<>();
		StringBuilder buf = new StringBuilder();
		cc.add(Predicates.is("a"), buf::append);
		ConditionalEvaluator.ConditionalConsumerEval<String, String> ce = ConditionalEvaluator.eval(cc, Mode.STATS);
		ce.accept("a", null);
		ce.accept("b", null);
		assertEquals(buf.toString(), "a");
		// One hit for the "a" clause, one default hit for "b", and a total of 2.
		assertEquals(ce.getApplyCounters().map(c -> c.getCount()), Arrays.asList(1, 1, 2));
	}
}
