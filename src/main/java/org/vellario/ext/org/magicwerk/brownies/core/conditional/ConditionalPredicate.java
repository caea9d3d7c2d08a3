package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/**
 * Tests a value with the first clause whose condition matches. Otherwise it falls back to
 * defaultResult, or to defaultResultEmpty when there are no clauses.
 */
public class ConditionalPredicate<T> extends ConditionalBase<T, T, Boolean> implements IConditionalPredicate<T> {
    /**
     * Used instead of defaultResult only while the clause list is empty.
     */
    boolean defaultResultEmpty;

    /**
     * Creates an empty ConditionalPredicate. By default, {@link #defaultResult} and {@link #defaultResultEmpty} are both false.
     */
    public ConditionalPredicate() {
        this(false);
    }

    /**
     * Both defaults start equal. Later setters change them independently.
     */
    public ConditionalPredicate(boolean defaultResult) {
        this.defaultResult = defaultResult;
        this.defaultResultEmpty = defaultResult;
    }

    /**
     * Class for implementing one clause within a ConditionalPredicate.
     *
     * @param <T> type for value to test
     */
    public static class ConditionalPredicateClause<T> extends ConditionalBaseClause<T, T, Boolean> implements IConditionalPredicate<T> {
        Predicate<T> function;

        /**
         * Create a clause which applies q when p applies.
         *
         * @param p predicate to discriminate for creating a clause
         * @param q predicate to be applied if 'p' applies
         */
        public ConditionalPredicateClause(Predicate<T> p, Predicate<T> q) {
            super(p);
            this.function = CheckTools.checkNonNull(q);
        }

        @Override
        Object getApplyFunction() {
            return function;
        }

        /** {@inheritDoc} */
        @Override
        public boolean test(T t) {
            return doApply(t, null);
        }

        /** {@inheritDoc} */
        @Override
        public Boolean doApply(T val1, T val2) {
            return function.test(val1);
        }

        @Override
        public String toString() {
            return toString(this, ObjectTools.castOr(function, ConditionalPredicate.class));
        }
    }

    //---- Configuration ----------------------------------------------------------------------------------------------

    public ConditionalPredicate<T> setFailOnDefault() {
        this.failOnDefault = true;
        return this;
    }

    /**
     * This leaves defaultResultEmpty unchanged, so an empty predicate keeps its previous result.
     */
    public ConditionalPredicate<T> setDefaultResult(boolean defResult) {
        super.defaultResult = defResult;
        return this;
    }

    /**
     * For example, true lets an empty predicate accept everything while a non-empty one still
     * defaults to false.
     */
    public ConditionalPredicate<T> setDefaultResultEmpty(boolean defResult) {
        this.defaultResultEmpty = defResult;
        return this;
    }

    /**
     * Get clauses of this ConditionalPredicate.
     *
     * @return get clauses
     */
    @SuppressWarnings("unchecked")
    public IList<IConditionalPredicate<T>> getClauses() {
        return (IList<IConditionalPredicate<T>>) (IList<?>) this.clauses;
    }

    /**
     * With a single always-matching clause, the result is exactly predicate's result and the
     * defaults are never used.
     */
    public void setSinglePredicate(Predicate<T> predicate) {
        clauses.clear();
        add(Predicates.allow(), predicate);
    }

    /**
     * Short form for {@link #add(Predicate, boolean)} to get {@link #defaultResult} when predicate returns false.
     *
     * @param p predicate to discriminate for creating a clause
     * @return ConditionalPredicate for fluent call groups
     */
    public ConditionalPredicate<T> add(Predicate<T> p) {
        // {@link #defaultResult} will be returned if p returns false, so we return boolean not of defaultResult
        getClauses().add(new ConditionalPredicateClause<T>(p, t -> !defaultResult));
        // The clause added above reads defaultResult at test time, so a later setDefaultResult
        // also flips the results of clauses added this way.
        return this;
    }

    /**
     * Shortcut for
     * {@link #add(Predicate, Predicate) add(p, x -> bool)}.
     *
     * @param p predicate to discriminate for creating a clause
     * @param bool boolean value to return
     * @return ConditionalPredicate for fluent call groups
     */
    public ConditionalPredicate<T> add(Predicate<T> p, boolean bool) {
        getClauses().add(new ConditionalPredicateClause<T>(p, t -> bool));
        return this;
    }

    /**
     * Create a clause which applies fn when p applies.
     * If p does not apply, {@link #defaultResult} (or {@link #defaultResultEmpty} if ConditionalPredicate is empty)
     * will be returned.
     *
     * @param p predicate to discriminate for creating a clause
     * @param fn predicate to be applied if 'p' applies
     * @return ConditionalPredicate for fluent call groups
     */
    public ConditionalPredicate<T> add(Predicate<T> p, Predicate<T> fn) {
        getClauses().add(new ConditionalPredicateClause<T>(p, fn));
        return this;
    }

    public ConditionalPredicate<T> add(ConditionalPredicateClause<T> clause) {
        getClauses().add(clause);
        return this;
    }

    public ConditionalPredicate<T> add(ConditionalPredicate<T> condPred) {
        getClauses().add(condPred);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean test(T t) {
        return doApply(t, null);
    }

    @Override
    Boolean doApplyDefault(T val) {
        checkAllowDefault();
        // The empty check runs on every call, so adding clauses later switches which default
        // applies.
        return getClauses().isEmpty() ? defaultResultEmpty : defaultResult;
    }

}
