package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/**
 * Applies the first matching clause's operator to a value, or pipes it through every matching
 * clause in turn when pipe mode is on. Input and result share type T, so one clause's output can
 * feed the next.
 */
public class ConditionalOperator<T> extends ConditionalBase<T, T, T> implements IConditionalOperator<T> {
    /** Specifies whether defaultResult is valid */
    boolean useDefault;
    /** Specifies whether operators are piped, i.e. result of an operator is used as input for next operator */
    boolean pipeMode;
    /** Specifies predicate indicating stop of pipe, which means no other operator is applied */
    Predicate<T> pipeStop;

    public ConditionalOperator() {
    }

    /**
     * A single clause. It is built either from an explicit predicate and operator, or from an
     * operator alone whose "applies" test is whether it changes the value.
     */
    public static class ConditionalOperatorClause<T> extends ConditionalBaseClause<T, T, T> implements IConditionalOperator<T> {
        /** Operator to apply for this clause */
        UnaryOperator<T> operator;
        /** To indicate that marker object is returned by canAndApply if canApply returns false */
        static final Object DONT_APPLY = new Object();
        /** Specifies that canAndApply can be used */
        boolean supportCanAndApply;
        /** Specifies that identity instead of equals is used to detect whether the operator changed the value */
        boolean useIdentityCanAndApply;

        public ConditionalOperatorClause(Predicate<T> predicate, UnaryOperator<T> operator) {
            super(predicate);
            this.operator = CheckTools.checkNonNull(operator);
        }

        /**
         * The operator runs inside the predicate as well. Calling canApply and then apply on this
         * clause invokes it twice, which canAndApply avoids.
         */
        public ConditionalOperatorClause(UnaryOperator<T> operator, boolean useIdentity) {
            this.predicate = val -> {
                T val2 = operator.apply(val);
                return !canAndApplyEquals(val2, val);
            };
            this.operator = CheckTools.checkNonNull(operator);
            supportCanAndApply = true;
            useIdentityCanAndApply = useIdentity;
        }

        @Override
        Object getApplyFunction() {
            return operator;
        }

        /**
         * Runs the operator once and returns DONT_APPLY if the result counts as unchanged. Callers
         * compare by identity against DONT_APPLY, so a null result is still a real result.
         */
        Object canAndApply(T val) {
            assert supportCanAndApply;
            T val2 = operator.apply(val);
            if (canAndApplyEquals(val2, val)) {
                return DONT_APPLY;
            }
            return val2;
        }

        /**
         * With identity, a new but equal instance counts as a change. With equals, it does not.
         */
        boolean canAndApplyEquals(T val, T val2) {
            if (useIdentityCanAndApply) { // use identity
                return val == val2;
            } else { // use equals
                return ObjectTools.equals(val2, val);
            }
        }

        @Override
        public boolean canApply(T val) {
            return predicate.test(val);
        }

        @Override
        public T apply(T val) {
            return doApply(val, null);
        }

        /**
         * Clauses take a single input, so the second argument must stay null.
         */
        @Override
        public T doApply(T val, T val2) {
            assert val2 == null;
            return operator.apply(val);
        }

        @Override
        public String toString() {
            return toString(this, ObjectTools.castOr(operator, ConditionalOperator.class));
        }
    }

    /**
     * Create a ConditionalOperator piped mode. The supplied operators serve as condition and operation,
     * by indicating to stop using the predicate 'Objects::isNull'.
     *
     * @param operators Operators
     * @return ConditionalOperator
     */
    @SafeVarargs
    public static <T> ConditionalOperator<T> pipe(UnaryOperator<T>... operators) {
        // Each operator becomes a change-detecting clause. With the default stop predicate, a null
        // result ends the pipe at once and is returned.
        ConditionalOperator<T> pipe = new ConditionalOperator<T>().setPipeMode(true);
        for (UnaryOperator<T> op : operators) {
            pipe.add(op);
        }
        return pipe;

    }

    /**
     * Replaces all clauses with one that always applies, so the default result is never reached.
     */
    public void setSingleOperator(UnaryOperator<T> operator) {
        clauses.clear();
        add(Predicates.allow(), operator);
    }

    @SuppressWarnings("unchecked")
    public IList<IConditionalOperator<T>> getClauses() {
        return (IList<IConditionalOperator<T>>) (IList<?>) this.clauses;
    }

    public ConditionalOperator<T> setDefaultResult(T defaultResult) {
        super.defaultResult = defaultResult;
        this.useDefault = true;
        return this;
    }

    public ConditionalOperator<T> setFailOnDefault() {
        this.failOnDefault = true;
        return this;
    }

    /**
     * This also resets any stop predicate set earlier, so call setPipeStop after this method.
     */
    public ConditionalOperator<T> setPipeMode(boolean pipeMode) {
        this.pipeMode = pipeMode;
        this.pipeStop = Predicates.is(null);
        return this;
    }

    /**
     * Turns pipe mode on as a side effect.
     */
    public ConditionalOperator<T> setPipeStop(Predicate<T> pipeStop) {
        this.pipeMode = true;
        this.pipeStop = pipeStop;
        return this;
    }

    /**
     * Overwrites current ConditionalOperator by supplied operator.
     *
     * @param operator operator
     * @return ConditionalOperator
     */
    public ConditionalOperator<T> set(UnaryOperator<T> operator) {
        getClauses().clear();
        add(Predicates.allow(), operator);
        return this;
    }

    /**
     * Create clause applying operator when predicate applies.
     *
     * @param predicate predicate to discriminate for creating a clause
     * @param operator operator to be applied for corresponding clause
     * @return ConditionalOperator for fluent call groups
     */
    public ConditionalOperator<T> add(Predicate<T> predicate, UnaryOperator<T> operator) {
        getClauses().add(new ConditionalOperatorClause<T>(predicate, operator));
        return this;
    }

    public ConditionalOperator<T> add(UnaryOperator<T> operator) {
        return add(operator, false);
    }

    public ConditionalOperator<T> add(UnaryOperator<T> operator, boolean useIdentity) {
        getClauses().add(getConditionalOperatorClause(operator, useIdentity));
        return this;
    }

    /**
     * An existing clause is reused as is. Its own predicate and identity setting win, and
     * useIdentity is ignored.
     */
    ConditionalOperatorClause<T> getConditionalOperatorClause(UnaryOperator<T> operator, boolean useIdentity) {
        if (operator instanceof ConditionalOperatorClause) {
            return (ConditionalOperatorClause) operator;
        }
        return new ConditionalOperatorClause<T>(operator, useIdentity);
    }

    public ConditionalOperator<T> add(ConditionalOperatorClause<T> operator) {
        getClauses().add(operator);
        return this;
    }

    /**
     * A nested conditional is not change-detecting, so its canApply decides whether it applies.
     */
    public ConditionalOperator<T> add(ConditionalOperator<T> condOp) {
        getClauses().add(condOp);
        return this;
    }

    @Override
    public T apply(T val) {
        return doApply(val, null);
    }

    /**
     * Clauses come from the delegate, but the mode comes from this instance. A delegate of any
     * other type makes the cast throw ClassCastException.
     */
    @Override
    protected T doApplyDelegate(T val1, T val2, ConditionalBase<T, T, T> delegate) {
        @SuppressWarnings("unchecked")
        IList<IConditionalOperator<T>> clauses = delegate instanceof ConditionalOperator ?
                ((ConditionalOperator) delegate).clauses :
                ((ConditionalEvaluator.ConditionalOperatorEval) delegate).clauses;
        if (pipeMode) {
            return doApplyPipe(val1, val2, delegate, clauses);
        } else {
            return doApplyNormal(val1, val2, delegate, clauses);
        }
    }

    protected T doApplyNormal(T val1, T val2, ConditionalBase<T, T, T> delegate, IList<IConditionalOperator<T>> clauses) {
        assert val2 == null;
        // Clause order matters: only the first clause that applies produces the result.
        for (IConditionalOperator<T> clause : clauses) {
            if (supportCanAndApply(clause)) {
                Object r = canAndApply(clause, val1);
                if (r != ConditionalOperatorClause.DONT_APPLY) {
                    return (T) r;
                }
            } else if (clause.canApply(val1)) {
                return clause.doApply(val1, null);
            }
        }
        return delegate.doApplyDefault(val1);
    }

    /**
     * In pipe mode, each clause is tested against the current piped value, not the original input.
     */
    protected T doApplyPipe(T val1, T val2, ConditionalBase<T, T, T> delegate, IList<IConditionalOperator<T>> clauses) {
        assert val2 == null;
        boolean applied = false;

        for (IConditionalOperator<T> clause : clauses) {
            boolean done = false;
            if (supportCanAndApply(clause)) {
                Object r = canAndApply(clause, val1);
                if (r != ConditionalOperatorClause.DONT_APPLY) {
                    val1 = (T) r;
                    done = true;
                }
            } else if (clause.canApply(val1)) {
                val1 = clause.doApply(val1, null);
                done = true;
            }

            // A stop returns the value at once and bypasses the default, even when this is the
            // first clause applied.
            if (done) {
                // check for pipe stop predicate
                if (pipeStop != null && pipeStop.test(val1)) {
                    return val1;
                }
                applied = true;
            }
        }
        // The default is used only if no clause applied at all. It receives the unchanged input.
        return applied ? val1 : delegate.doApplyDefault(val1);
    }

    boolean supportCanAndApply(IConditionalOperator<T> clause) {
        if (clause instanceof ConditionalOperatorClause) {
            ConditionalOperatorClause<T> cop = (ConditionalOperatorClause<T>) clause;
            return cop.supportCanAndApply;
        } else {
            return false;
        }
    }

    Object canAndApply(IConditionalOperator<T> clause, T val) {
        ConditionalOperatorClause<T> cop = (ConditionalOperatorClause<T>) clause;
        return cop.canAndApply(val);
    }

    /**
     * Without setDefaultResult, the fallback returns the input unchanged, so the operator acts as
     * identity.
     */
    @Override
    T doApplyDefault(T val1) {
        checkAllowDefault();
        return useDefault ? defaultResult : val1;
    }
}
