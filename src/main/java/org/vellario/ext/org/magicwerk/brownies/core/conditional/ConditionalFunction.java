package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

// CHECKSTYLE.OFF: DesignForExtension
/**
 * Conditional function for given type and result.
 *
 * @param <T> type to work on
 * @param <R> result type of function
 */
public class ConditionalFunction<T, R> extends ConditionalBase<T, T, R>
    implements IConditionalFunction<T, R> {

  /**
   * Conditional action for given type and result. If only a function is given, the predicate
   * is fulfilled if the function returns a non-null result.
   *
   * @param <T> type to work on
   * @param <R> result type
   */
  public static class ConditionalFunctionClause<T, R> extends ConditionalBase.ConditionalBaseClause<T, T, R>
      implements IConditionalFunction<T, R> {
    // CHECKSTYLE.OFF: VisibilityModifier
    Function<T, R> function;
    // CHECKSTYLE.ON: VisibilityModifier

    public ConditionalFunctionClause(Predicate<T> predicate, Function<T, R> function) {
      super(predicate);
      this.function = CheckTools.checkNonNull(function);
    }

    public ConditionalFunctionClause(Function<T, R> function) {
      // The predicate runs the function itself, so when the clause is tested and then applied the
      // function runs twice and should give the same answer. A null function fails on the next
      // line.
      this.predicate = (val) -> function.apply(val) != null;
      this.function = CheckTools.checkNonNull(function);
    }

    @Override
    Object getApplyFunction() {
      return function;
    }

    @Override
    public R apply(T val) {
      return doApply(val, null);
    }

    @Override
    public R doApply(T val, T val2) {
      // The context argument is ignored; this conditional's context type equals T and is unused.
      return function.apply(val);
    }

    @Override
    public String toString() {
      return toString(this, ObjectTools.castOr(function, ConditionalFunction.class));
    }
  }

  public ConditionalFunction() {
    // Without an explicit default, the default result is null.
    this(null);
  }

  public ConditionalFunction(R defaultResult) {
    this.defaultResult = defaultResult;
  }

  /**
   * Enable failure in case of default action invocation.
   *
   * @return this instance
   */
  public ConditionalFunction<T, R> setFailOnDefault() {
    this.failOnDefault = true;
    return this;
  }

  @SuppressWarnings("unchecked")
  public IList<IConditionalFunction<T, R>> getClauses() {
    // A cast view of the same list, not a copy: adding through it changes this conditional's
    // clauses.
    return (IList<IConditionalFunction<T, R>>) (IList) clauses;
  }

  /**
   * Define a unique function for all cases.
   *
   * @param function function to add
   */
  public void setSingleFunction(Function<T, R> function) {
    // Clearing first makes the function the only clause. The allow predicate matches every value.
    clauses.clear();
    add(Predicates.allow(), function);
  }

  /**
   * Add conditional result.
   *
   * @param predicate condition to match
   * @param result result to return
   * @return this instance
   */
  public ConditionalFunction<T, R> add(Predicate<T> predicate, R result) {
    // The result is captured once and returned for every matching value.
    getClauses().add(new ConditionalFunctionClause<>(predicate, t -> result));
    return this;
  }

  /**
   * Add conditional function.
   *
   * @param predicate condition to match
   * @param function function to apply
   * @return this instance
   */
  public ConditionalFunction<T, R> add(Predicate<T> predicate, Function<T, R> function) {
    getClauses().add(new ConditionalFunctionClause<>(predicate, function));
    return this;
  }

  /**
   * Add function which applies if it returns a non-null result.
   *
   * @param function function to apply
   * @return this instance
   */
  public ConditionalFunction<T, R> add(Function<T, R> function) {
    getClauses().add(new ConditionalFunctionClause<>(function));
    return this;
  }

  /**
   * Add conditional action.
   *
   * @param clause clause to add
   * @return this instance
   */
  public ConditionalFunction<T, R> add(ConditionalFunctionClause<T, R> clause) {
    getClauses().add(clause);
    return this;
  }

  /**
   * Add existing conditional function.
   *
   * @param condFn conditional function to add
   * @return this instance
   */
  public ConditionalFunction<T, R> add(ConditionalFunction<T, R> condFn) {
    // A nested conditional is added as a clause; doEval gives it its own eval when evaluating.
    getClauses().add(condFn);
    return this;
  }

  @Override
  public R apply(T val) {
    return doApply(val, null);
  }
}
// CHECKSTYLE.ON: DesignForExtension
