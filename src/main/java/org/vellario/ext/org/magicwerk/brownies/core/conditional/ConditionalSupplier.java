/*
 * Filters a set of values through a ConditionalPredicate and returns the accepted ones as a list.
 * Its empty-clause default is set to true, so with no clauses configured every value passes. When
 * a check mode other than NONE is set, get() wraps the predicate in an evaluator that records
 * clause usage. It then warns or errors on unused clauses. getUnusedValues reads that evaluator
 * after the last get() call. setValues must be called before get.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.helper.GapLists;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.FuncTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/**
 * A ConditionalSupplier filters a list of values using a ConditionalPredicate.
 * It creates a list of the accepted values and allows to check for clauses of the
 * ConditionalPredicate which have not been used.
 *
 * In addition, it allows to specify allowed values.
 */
public class ConditionalSupplier<T> implements Supplier<IList<T>> {

    Iterate<T> values;

    ConditionalPredicate<T> condPred;

    public enum CheckMode {
        NONE,
        CHECK,
        WARN,
        ERROR,
    };

    /**
     * With NONE, get() builds no evaluator, so getEval and getUnusedValues return null afterwards.
     */
    CheckMode checkMode = CheckMode.NONE;
    boolean checkAppliedValues = true;

    ConditionalEvaluator.ConditionalPredicateEval<T> condPredEval;

    public ConditionalSupplier() {
        condPred = new ConditionalPredicate<>();
        // The predicate starts with no clauses, and doApplyDefault returns defaultResultEmpty in
        // that case, so the filter accepts everything until clauses are added.
        condPred.setDefaultResultEmpty(true);
    }

    public ConditionalEvaluator.ConditionalPredicateEval<T> getEval() {
        return condPredEval;
    }

    public ConditionalSupplier<T> setValues(Iterate<T> values) {
        this.values = values;
        return this;
    }

    public ConditionalSupplier<T> setCheckApply(CheckMode checkMode) {
        this.checkMode = checkMode;
        return this;
    }

    public ConditionalSupplier<T> setCheckAppliedValues(boolean checkAppliedValues) {
        this.checkAppliedValues = checkAppliedValues;
        return this;
    }

    /**
     * Set allowed values. A clause matching any of these values is added to the ConditionalPredicate.
     *
     * @param values values
     */
    public void setAllowedValues(Iterate<T> values) {
        // oneOf builds a nested predicate with one equality clause per value. It is added here as
        // a single clause, so each call adds one more group of allowed values.
        condPred.add(ConditionalPredicateTools.oneOf(values));
    }

    public IList<T> getUnusedValues() {
        if (condPredEval == null) {
            return null;
        }

        IList<T> values = GapList.create();
        for (ConditionalEvaluator.ApplyCounter<T> uc : condPredEval.getUnusedClauses()) {
            // Only clauses whose evaluator wraps a ConditionalPredicateClause testing an
            // EqualsPredicate contribute a value. Any other clause leaves ep null and is skipped.
            Predicates.EqualsPredicate ep = FuncTools.getIf(uc,
                    o -> (ConditionalEvaluator.ConditionalBaseClauseEval) o.conditional,
                    o -> (ConditionalPredicate.ConditionalPredicateClause) o.delegateTest,
                    o -> (Predicates.EqualsPredicate) o.predicate);
            if (ep != null) {
                T value = (T) ep.getElem();
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public IList<T> get() {
        CheckTools.checkNonNull(values, "values");

        Predicate<T> predicate;
        // CHECK builds the evaluator without reporting, leaving unused clauses for the caller to
        // inspect.
        if (checkMode != CheckMode.NONE) {
            ConditionalEvaluator.Mode mode = checkAppliedValues ? ConditionalEvaluator.Mode.VALUES : ConditionalEvaluator.Mode.STATS;
            condPredEval = ConditionalEvaluator.eval(condPred, mode);
            predicate = condPredEval;
        } else {
            // Cleared so that a prior checked run's statistics are not reported for this run.
            condPredEval = null;
            predicate = condPred;
        }

        IList<T> vals = values.stream().filter(predicate).collect(GapLists.toGapList());

        if (checkMode == CheckMode.WARN) {
            condPredEval.warnOnUnusedClauses();
        } else if (checkMode == CheckMode.ERROR) {
            condPredEval.errorOnUnusedClauses();
        }

        return vals;
    }

}
