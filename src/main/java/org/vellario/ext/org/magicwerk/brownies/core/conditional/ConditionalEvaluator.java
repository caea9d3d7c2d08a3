package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.function.EvalPredicates;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringRepeater;
import org.vellario.ext.org.slf4j.Logger;

// CHECKSTYLE.OFF: DesignForExtension
// CHECKSTYLE.OFF:
/**
 * Tool to evaluate {@link ConditionalBase} instances.
 * <p>
 * {@link #eval} will create a configured instance of {@link ConditionalBaseEval} which is an instance
 * of the conditional itself delegating the apply calls to the conditional.
 * The delegation allows to record information on how the conditional was evaluated.
 * Depending on whether predicate, state or applied values are recorded, the {@link Mode} can
 * be configured.
 * <p>
 * Example:<br>
 * ConditionalOperator<String> sel = ...<br>
 * ConditionalOperatorEval<String> eval = ConditionalEvaluator.eval(sel, Mode.STATS);<br>
 * eval.setLog(true);<br>
 * assertEquals("xy", eval.apply(""));<br>
 * eval.warnOnUnusedClauses();<br>
 */
public class ConditionalEvaluator {

  /**
   * Evaluation mode.
   */
  public enum Mode {

    /**
     * Record the <b>predicate</b> used in order to be able to find the clause
     * applied for a given value.
     */
    PREDICATE,

    /**
     * Record the <b>state</b> of how many values
     * were applied by each clause.
     */
    STATS,

    /**
     * Record the <b>values</b> applied by each clause thus providing
     * the maximum amount of information. As a disadvantage, the applied values
     * are stored in a list and thus the usage of this evaluation mode may
     * result in a high memory consumption.
     */
    VALUES,
  }

  /** Logger. */
  static final Logger LOG = LogbackTools.getLogger();

  /**
   * Evaluates a conditional predicate.
   *
   * @param <T> type of value to be tested
   * @param condPred conditional predicate to evaluate
   * @param mode apply recording mode
   * @return evaluation
   */
  public static <T> ConditionalPredicateEval<T> eval(ConditionalPredicate<T> condPred, Mode mode) {
    // The cast holds because doCreateConditionalBase picks the eval class from the conditional's
    // concrete type.
    return (ConditionalPredicateEval<T>) doEval(condPred, null, mode);
  }

  /**
   * Evaluates a conditional operator.
   *
   * @param <T> type of value to be tested
   * @param condOper conditional operator to evaluate
   * @param mode apply recording mode
   * @return evaluation
   */
  public static <T> ConditionalOperatorEval<T> eval(ConditionalOperator<T> condOper, Mode mode) {
    return (ConditionalOperatorEval<T>) doEval(condOper, null, mode);
  }

  /**
   * Evaluates a conditional function.
   *
   * @param <T> type of value to be tested
   * @param <R> result type
   * @param condFunc conditional function to evaluate
   * @param mode apply recording mode
   * @return evaluation
   */
  public static <T, R> ConditionalFunctionEval<T, R> eval(ConditionalFunction<T, R> condFunc, Mode mode) {
    return (ConditionalFunctionEval<T, R>) doEval(condFunc, null, mode);
  }

  /**
   * Evaluates a conditional consumer.
   *
   * @param <T> type of value to be tested
   * @param <U> type of context value
   * @param condCons conditional consumer to evaluate
   * @param mode apply recording mode
   * @return evaluation
   */
  public static <T, U> ConditionalConsumerEval<T, U> eval(ConditionalConsumer<T, U> condCons, Mode mode) {
    return (ConditionalConsumerEval<T, U>) doEval(condCons, null, mode);
  }

  /**
   * Internal method implementing {@link #eval} methods.
   *
   * @param cond conditional to evaluate
   * @param parent parent {@link ConditionalBaseEval} instance
   * @param mode apply recording mode
   * @return evaluation
   */
  static ConditionalBaseEval doEval(ConditionalBase cond, ConditionalBaseEval parent, Mode mode) {
    // Builds a tree of eval objects mirroring the conditional, clause by clause and in the same
    // order, so each recorded counter lines up with the clause it wraps.
    ConditionalBaseEval eval = doCreateConditionalBase(cond, parent, mode);
    for (int i = 0; i < cond.clauses.size(); i++) {
      // Clauses come in two kinds: a whole nested conditional, or a predicate/action clause whose
      // action may itself be a conditional. Any other kind throws AssertionError.
      IConditionalBase clause = (IConditionalBase) cond.clauses.get(i);
      if (clause instanceof ConditionalBase) {
        ConditionalBaseEval clause2 = doEval((ConditionalBase) clause, eval, mode);
        eval.clauses.add(clause2);
      } else if (clause instanceof ConditionalBase.ConditionalBaseClause) {
        ConditionalBase.ConditionalBaseClause cpp = (ConditionalBase.ConditionalBaseClause) clause;

        IConditionalBase apply;
        Object applyFnc = cpp.getApplyFunction();
        // An action that is itself a conditional gets its own eval with this eval as parent, so
        // values passing through it are recorded too.
        if (applyFnc instanceof ConditionalBase) {
          // Eval sub-conditional
          apply = doEval((ConditionalBase) applyFnc, eval, mode);
        } else {
          // A plain clause serves as both the test and the apply delegate.
          apply = cpp;
        }
        ConditionalBaseClauseEval cbce = doCreateConditionalBaseClause(eval, cpp, apply, mode);
        eval.clauses.add(cbce);
      } else {
        throw new AssertionError();
      }
    }
    return eval;
  }

  /**
   * Creates conditional evaluation.
   *
   * @param cond conditional to evaluate
   * @param parent parent {@link ConditionalBaseEval} instance
   * @param mode apply recording mode
   * @return evaluation
   */
  static ConditionalBaseEval doCreateConditionalBase(ConditionalBase cond, ConditionalBaseEval parent, Mode mode) {
    // The eval type follows the conditional's concrete type, and the parent is cast to that same
    // eval type. A nested conditional of a different kind than its parent throws
    // ClassCastException; a null parent casts fine.
    if (cond instanceof ConditionalPredicate) {
      return new ConditionalPredicateEval<>((ConditionalPredicate) cond, (ConditionalPredicateEval) parent, mode);
    } else if (cond instanceof ConditionalOperator) {
      return new ConditionalOperatorEval<>((ConditionalOperator) cond, (ConditionalOperatorEval) parent, mode);
    } else if (cond instanceof ConditionalFunction) {
      return new ConditionalFunctionEval<>((ConditionalFunction) cond, (ConditionalFunctionEval) parent, mode);
    } else if (cond instanceof ConditionalConsumer) {
      return new ConditionalConsumerEval<>((ConditionalConsumer) cond, (ConditionalConsumerEval) parent, mode);
    } else {
      throw new AssertionError();
    }
  }

  /**
   * Creates evaluation clauses.
   *
   * @param parent parent {@link ConditionalBaseEval} instance
   * @param delegateTest originating condition
   * @param delegateApply originating action
   * @param mode apply recording mode
   * @return clause evaluation
   */
  static ConditionalBaseClauseEval doCreateConditionalBaseClause(ConditionalBaseEval parent,
      IConditionalBase delegateTest, IConditionalBase delegateApply, Mode mode) {
    // The clause type decides the eval type. doEval always passes the original
    // ConditionalBaseClause here, which doApply relies on when it reads the clause predicate.
    if (delegateTest instanceof ConditionalPredicate.ConditionalPredicateClause) {
      return new ConditionalPredicateClauseEval<>(parent, delegateTest, delegateApply, mode);
    } else if (delegateTest instanceof ConditionalOperator.ConditionalOperatorClause) {
      return new ConditionalOperatorClauseEval<>(parent, delegateTest, delegateApply, mode);
    } else if (delegateTest instanceof ConditionalFunction.ConditionalFunctionClause) {
      return new ConditionalFunctionClauseEval<>(parent, delegateTest, delegateApply, mode);
    } else if (delegateTest instanceof ConditionalConsumer.ConditionalConsumerClause) {
      return new ConditionalConsumerClauseEval<>(parent, delegateTest, delegateApply, mode);
    } else {
      throw new AssertionError();
    }
  }

  /**
   * Evaluation of a {@link ConditionalPredicate}.
   *
   * @param <T> type of value to be tested
   */
  public static class ConditionalPredicateEval<T> extends ConditionalBaseEval<T, T, Boolean>
      implements IConditionalPredicate<T>, EvalPredicates.IEvalPredicate<T> {

    public ConditionalPredicateEval(ConditionalPredicate<T> condPred, ConditionalBaseEval<T, T, Boolean> parent,
        Mode mode) {
      super(condPred, parent, mode);
    }

    @Override
    public boolean test(T val) {
      return doApply(val, null);
    }

  }

  /**
   * Evaluation of a {@link ConditionalPredicate.ConditionalPredicateClause}.
   * It corresponds to an action clause of a {@link ConditionalBase}
   * working on type T.
   *
   * @param <T> type of value to be tested
   */
  static class ConditionalPredicateClauseEval<T> extends ConditionalBaseClauseEval<T, T, Boolean>
      implements IConditionalPredicate<T> {

    ConditionalPredicateClauseEval(ConditionalBaseEval<T, T, Boolean> parent, IConditionalBase<T, T, Boolean> delegateTest,
        IConditionalBase<T, T, Boolean> delegateApply, Mode mode) {
      super(parent, delegateTest, delegateApply, mode);
    }

    @Override
    public boolean test(T val) {
      return doApply(val, null);
    }
  }

  /**
   * Evaluation of a {@link ConditionalOperator}.
   *
   * @param <T> type of value to be tested
   */
  public static class ConditionalOperatorEval<T> extends ConditionalBaseEval<T, T, T>
      implements IConditionalOperator<T> {

    public ConditionalOperatorEval(ConditionalOperator<T> condOper, ConditionalBaseEval<T, T, T> parent, Mode mode) {
      super(condOper, parent, mode);
    }

    @Override
    public T apply(T val) {
      return doApply(val, null);
    }
  }

  /**
   * Evaluation of a {@link ConditionalOperator.ConditionalOperatorClause}.
   * It corresponds to an action clause of a {@link ConditionalOperator}
   * working on type T.
   *
   * @param <T> type of value to be tested
   */
  static class ConditionalOperatorClauseEval<T> extends ConditionalBaseClauseEval<T, T, T>
      implements IConditionalOperator<T> {
    ConditionalOperatorClauseEval(ConditionalBaseEval<T, T, T> parent, IConditionalBase<T, T, T> delegateTest,
        IConditionalBase<T, T, T> delegateApply, Mode mode) {
      super(parent, delegateTest, delegateApply, mode);
    }

    @Override
    public T apply(T val) {
      return doApply(val, null);
    }
  }

  /**
   * Evaluation of a {@link ConditionalFunction}.
   *
   * @param <T> type of value to be tested
   * @param <R> result type
   */
  public static class ConditionalFunctionEval<T, R> extends ConditionalBaseEval<T, T, R>
      implements IConditionalFunction<T, R> {
    @SuppressWarnings("unchecked")
    public ConditionalFunctionEval(ConditionalFunction<T, R> condFunc, ConditionalBaseEval<T, T, R> parent, Mode mode) {
      super(condFunc, parent, mode);
    }

    @Override
    public R apply(T val) {
      return doApply(val, null);
    }
  }

  /**
   * Evaluation of a {@link ConditionalFunction.ConditionalFunctionClause}.
   * It corresponds to an action clause of a {@link ConditionalFunction}
   * working on type T producing a result R.
   *
   * @param <T> type of value to be tested
   * @param <R> result type
   */
  static class ConditionalFunctionClauseEval<T, R> extends ConditionalBaseClauseEval<T, T, R>
      implements IConditionalFunction<T, R> {
    ConditionalFunctionClauseEval(ConditionalBaseEval<T, T, R> parent, IConditionalBase<T, T, R> delegateTest, IConditionalBase<T, T, R> delegateApply,
        Mode mode) {
      super(parent, delegateTest, delegateApply, mode);
    }

    @Override
    public R apply(T val) {
      return doApply(val, null);
    }
  }

  /**
   * Evaluation of a {@link ConditionalConsumer}.
   *
   * @param <T> type of value to be tested
   * @param <U> type of context value
   */
  public static class ConditionalConsumerEval<T, U> extends ConditionalBaseEval<T, U, Boolean>
      implements IConditionalConsumer<T, U> {

    public ConditionalConsumerEval(ConditionalConsumer<T, U> condCons, ConditionalBaseEval<T, U, Boolean> parent,
        Mode mode) {
      super(condCons, parent, mode);
    }

    @Override
    public void accept(T val, U val2) {
      doApply(val, val2);
    }
  }

  /**
   * Evaluation of a {@link ConditionalConsumer.ConditionalConsumerClause}.
   * It corresponds to an action clause of a {@link ConditionalConsumer}
   * working on type T with a context U.
   *
   * @param <T> type of value to be tested
   * @param <U> type of context value
   */
  static class ConditionalConsumerClauseEval<T, U> extends ConditionalBaseClauseEval<T, U, Boolean>
      implements IConditionalConsumer<T, U> {

    ConditionalConsumerClauseEval(ConditionalBaseEval<T, U, Boolean> parent, IConditionalBase<T, U, Boolean> delegateTest,
        IConditionalBase<T, U, Boolean> delegateApply, Mode mode) {
      super(parent, delegateTest, delegateApply, mode);
    }

    @Override
    public void accept(T val, U val2) {
      doApply(val, val2);
    }
  }

  /**
   * Counter status.
   *
   * @param <T> type of value to be tested
   */
  public static class ApplyCounter<T> {
    public enum Type {
      /** Normal clause. */
      CLAUSE,
      /** Default applied. */
      DEFAULT,
      /** Total number of values applied including defaults. */
      TOTAL,
    }

    IConditionalBaseEval<T> conditional;

    /** Counter type. */
    Type type;

    /** How many times an action was invoked. */
    int count;

    /** Values applied (may be null). */
    IList<T> values;

    /**
     * Constructor.
     *
     * @param conditional tested conditional
     * @param type counter type
     * @param storeValues if false, do not record values applied
     */
    ApplyCounter(IConditionalBaseEval<T> conditional, Type type, boolean storeValues) {
      super();
      // Both arguments are required; format and the counter listings read them.
      this.conditional = CheckTools.checkNonNull(conditional, "conditional");
      this.type = CheckTools.checkNonNull(type, "type");
      if (storeValues) {
        this.values = GapList.create();
      }
    }

    /**
     * Returns tested conditional.
     *
     * @return tested conditional
     */
    public IConditionalBaseEval<T> getConditional() {
      return conditional;
    }

    /**
     * Returns how many times an action was invoked.
     *
     * @return how many times an action was invoked
     */
    public int getCount() {
      return count;
    }

    /**
     * Values applied (may be null).
     *
     * @return values applied (may be null)
     */
    public IList<T> getValues() {
      return values;
    }

    /**
     * The count rises on every call. The value is kept only when a list exists (Mode.VALUES), so
     * memory grows with each applied value.
     */
    void doApply(T val) {
      this.count += 1;
      if (values != null) {
        values.add(val);
      }
    }

    @Override
    public String toString() {
      return format(true);
    }

    public String format(boolean showConditional) {
      StringPrinter buf = new StringPrinter().setDetectNewLines(true).setElemMarker(" ");
      if (showConditional) {
        buf.add(conditional.format(false));
      }
      buf.add(type);
      buf.add(count);
      if (values != null) {
        buf.add(values);
      }
      return buf.toString();
    }
  }

  /**
   * Conditional base clause evaluation.
   *
   * @param <T> type of value to be tested
   * @param <U> type of context value
   * @param <R> result type
   */
  public static class ConditionalBaseClauseEval<T, U, R> implements IConditionalBase<T, U, R>, IConditionalBaseEval<T> {
    /**
     * One tab per nesting level in debug log lines.
     */
    static final StringRepeater INDENTER = new StringRepeater("\t");

    ConditionalBaseEval<T, U, R> parent;

    /** Original test. */
    @SuppressWarnings("hiding")
    IConditionalBase<T, U, R> delegateTest;

    /** Original apply action. */
    @SuppressWarnings("hiding")
    IConditionalBase<T, U, R> delegateApply;

    ApplyCounter<T> applyCounter;

    ConditionalBaseClauseEval(ConditionalBaseEval<T, U, R> parent, IConditionalBase<T, U, R> delegateTest, IConditionalBase<T, U, R> delegateApply,
        Mode mode) {
      super();
      this.parent = parent;
      this.delegateTest = delegateTest;
      this.delegateApply = delegateApply;

      // With Mode.PREDICATE no counter is created, and applyCounter stays null.
      if (mode != Mode.PREDICATE) {
        boolean storeAppliedValues = (mode == Mode.VALUES);
        this.applyCounter = new ApplyCounter<>(this, ApplyCounter.Type.CLAUSE, storeAppliedValues);
      }
    }

    public ApplyCounter<T> getApplyCounter() {
      return applyCounter;
    }

    @Override
    public boolean canApply(T val) {
      boolean test = delegateTest.canApply(val);

      int logLevel = getLogLevel();
      if (logLevel != -1) {
        LOG.debug("{}{}: canApply: {} -> {}", INDENTER.repeat(logLevel), format(false), val, test);
      }
      return test;
    }

    @Override
    public R doApply(T val, U val2) {
      // Counted before delegating, so a clause whose action throws is still counted. The parent's
      // total counter, updated after evaluation, is not.
      if (applyCounter != null) {
        applyCounter.doApply(val);
      }

      // NOTE: delegateTest is assumed to be a ConditionalBase.ConditionalBaseClause
      @SuppressWarnings("unchecked")
      ConditionalBase.ConditionalBaseClause<T, U, R> cbc = (ConditionalBase.ConditionalBaseClause<T, U, R>) delegateTest;

      // Record the predicate used for this clause
      parent.appliedTestPredicate = cbc.predicate;

      R result = delegateApply.doApply(val, val2);

      int logLevel = getLogLevel();
      if (logLevel != -1) {
        LOG.debug("{}{}: doApply: {}/{} -> {}", INDENTER.repeat(logLevel), format(false), val, val2, result);
      }
      return result;
    }

    @Override
    public String toString() {
      return format(true);
    }

    /**
     * Return log nesting level.
     *
     * @return log nesting level
     */
    int getLogLevel() {
      int logLevel = this.parent.getLogLevel();
      return (logLevel == -1) ? -1 : logLevel + 1;
    }

    @Override
    public String format(boolean showDetail) {
      // A sub-conditional prints its whole tree, including its own counters, instead of this
      // clause's counter.
      if (showDetail) {
        if (delegateApply instanceof ConditionalBaseEval) {
          return delegateApply.toString();
        }

        // With Mode.PREDICATE, no stats are available
        if (this.applyCounter == null) {
          return delegateApply.toString();
        }
        return delegateApply + ": " + this.applyCounter.format(false);
      } else {
        // Avoid printing data of applied value (with Mode.VALUES)
        if (delegateApply instanceof IConditionalBaseEval) {
          @SuppressWarnings("unchecked")
          IConditionalBaseEval<T> eval = (IConditionalBaseEval<T>) delegateApply;
          return eval.format(false);
        } else {
          return delegateApply.toString();
        }
      }
    }

  }

  /**
   * Evaluation of a {@link ConditionalBase} derived class.
   *
   * @param <T> type of value to be tested
   * @param <U> type of context value
   * @param <R> result type
   */
  public static class ConditionalBaseEval<T, U, R> extends ConditionalBase<T, U, R>
      implements IConditionalBaseEval<T> {

    ConditionalBaseEval<T, U, R> parent;

    ConditionalBase<T, U, R> delegate;

    ApplyCounter<T> defaultApplyCounter;

    ApplyCounter<T> totalApplyCounter;

    Predicate<T> appliedTestPredicate;

    Predicate<T> logPredicate;

    Integer logLevel;

    /** Nesting level. */
    int level;

    /** Marker class type for default clause. */
    public static class DefaultClausePredicate<T> implements Predicate<T> {

      // CHECKSTYLE.OFF: VisibilityModifier
      ConditionalBase<?, ?, ?> base;
      // CHECKSTYLE.ON: VisibilityModifier

      DefaultClausePredicate(ConditionalBase<?, ?, ?> base) {
        super();
        this.base = base;
      }

      public ConditionalBase<?, ?, ?> getSource() {
        return base;
      }

      /**
       * Matches every value; only the type and getSource tell a default hit apart from a real
       * clause.
       */
      @Override
      public boolean test(T t) {
        return true;
      }

      @Override
      public String toString() {
        return "DefaultClausePredicate " + base;
      }

    }

    ConditionalBaseEval(ConditionalBase<T, U, R> delegate, ConditionalBaseEval<T, U, R> parent, Mode mode) {
      super();
      this.delegate = delegate;
      this.parent = parent;

      // Only the root gets a log predicate (deny). Children keep null and defer to the parent in
      // isLog, so setLog on the root governs the whole tree unless a child sets its own.
      if (parent == null) {
        // By default, perform no logging
        this.logPredicate = Predicates.deny();
        this.level = 0;
      } else {
        // Root is level 0 and each nested eval is one deeper. Level 0 is what triggers the
        // Evaluate/Result log lines in doApply.
        this.level = parent.level + 1;
      }

      // Default and total counters share the mode's value-recording choice with the clause
      // counters. getApplyPredicateMap relies on that when it reads getValues.
      if (mode != Mode.PREDICATE) {
        boolean storeAppliedValues = (mode == Mode.VALUES);
        this.defaultApplyCounter = new ApplyCounter<>(this, ApplyCounter.Type.DEFAULT, storeAppliedValues);
        this.totalApplyCounter = new ApplyCounter<>(this, ApplyCounter.Type.TOTAL, storeAppliedValues);
      }
    }

    /**
     * Return applied values recording mode.
     *
     * @return applied values recording mode
     */
    public boolean isStoreAppliedValues() {
      // Derived from the default counter: false under Mode.PREDICATE (no counter) and Mode.STATS
      // (no value list).
      return this.defaultApplyCounter != null && this.defaultApplyCounter.values != null;
    }

    /**
     * Enable/disable logging.
     *
     * @param log if true, enable logging
     * @return this instance
     */
    public ConditionalBaseEval<T, U, R> setLog(boolean log) {
      this.logPredicate = log ? Predicates.allow() : Predicates.deny();
      return this;
    }

    /**
     * Set predicate to select values for which logging is performed.
     *
     * @param logPredicate predicate to select values for which logging is performed
     * @return this instance
     */
    public ConditionalBaseEval<T, U, R> setLogPredicate(Predicate<T> logPredicate) {
      this.logPredicate = logPredicate;
      return this;
    }

    /**
     * Return log nesting level.
     *
     * @return log nesting level
     */
    int getLogLevel() {
      // doApply stores the level before delegating, so clauses evaluated during that call read the
      // current value. Before the first doApply, the lookup falls back to the parent; the root has
      // none, so it answers "no logging".
      if (this.logLevel != null) {
        return this.logLevel.intValue();
      } else {
        return (parent != null) ? parent.getLogLevel() : -1;
      }
    }

    /**
     * Return if logging is performed for given value.
     *
     * @param val value
     * @return true if logging is performed for given value
     */
    boolean isLog(T val) {
      if (this.logPredicate != null) {
        return this.logPredicate.test(val);
      } else {
        return parent.isLog(val);
      }
    }

    @Override
    public R doApply(T val, U val2) {
      boolean log = isLog(val);
      // -1 marks "no logging for this value"; otherwise the nesting level is used for indentation.
      this.logLevel = log ? Integer.valueOf(this.level) : Integer.valueOf(-1);
      if (this.logLevel.intValue() == 0) {
        LOG.info("Evaluate: {}", val);
      }

      // Apply actual evaluation
      R result = delegate.doApplyDelegate(val, val2, this);

      // Counted only after evaluation returns. If a clause throws, its own counter has already
      // advanced but the total has not.
      if (totalApplyCounter != null) {
        totalApplyCounter.doApply(val);
      }

      // Forward the applied predicate to the parent
      if (parent != null) {
        parent.appliedTestPredicate = this.appliedTestPredicate;
      }

      if (this.logLevel.intValue() == 0) {
        LOG.info("Result: {}", result);
      }
      return result;
    }

    @Override
    R doApplyDefault(T val) {
      R result = delegate.doApplyDefault(val);
      if (defaultApplyCounter != null) {
        defaultApplyCounter.doApply(val);
      }
      // Record a marker predicate which is always true; in a sub-conditional, forward it to the parent
      appliedTestPredicate = new DefaultClausePredicate<T>(this);
      if (parent != null) {
        parent.appliedTestPredicate = this.appliedTestPredicate;
      }
      return result;
    }

    /**
     * Formats conditional.
     *
     * @param showDetails if true, show details
     * @return format as String
     */
    @Override
    public String format(boolean showDetails) {
      if (showDetails) {
        StringPrinter buf = new StringPrinter().setDetectNewLines(true);
        buf.println(delegate.getClass().getSimpleName());
        buf.indent();
        if (totalApplyCounter != null) {
          buf.println(totalApplyCounter.format(false));
          buf.println(defaultApplyCounter.format(false));
        }
        for (IConditionalBase<T, U, R> clause : clauses) {
          buf.add(clause).println();
        }
        buf.unindent();

        return buf.toString();
      } else {
        return delegate.getClass().getSimpleName();
      }
    }

    @Override
    public String toString() {
      return format(true);
    }

    /**
     * Performs an error (via an exception) if there are clauses which were never used.
     */
    public void errorOnUnusedClauses() {
      handleUnusedClauses(true);
    }

    /**
     * Issues warning if there are clauses which were never used.
     */
    public void warnOnUnusedClauses() {
      handleUnusedClauses(false);
    }

    /**
     * Checks for unused clauses and outputs error or warning.
     *
     * @param error if true, throw error, otherwise just output warning
     */
    void handleUnusedClauses(boolean error) {
      IList<ApplyCounter<T>> unusedClauses = getUnusedClauses();
      if (unusedClauses.isEmpty()) {
        return;
      }

      if (error) {
        CheckTools.error("Unused clauses: {}", unusedClauses);
      } else {
        LOG.warn("Unused clauses: {}", unusedClauses);
      }
    }

    public IList<ApplyCounter<T>> getUnusedClauses() {
      IList<ApplyCounter<T>> counters = getApplyCounters();
      // DEFAULT counters never count as unused. TOTAL counters stay, so a nested conditional that
      // was never reached is reported with a count of 0.
      counters.removeIf(ac -> (ac.count > 0 || ac.type == ApplyCounter.Type.DEFAULT));
      return counters;
    }

    public IList<ApplyCounter<T>> getUsedClauses() {
      IList<ApplyCounter<T>> counters = getApplyCounters();
      // Used TOTAL counters are included, so every conditional that handled at least one value
      // appears.
      counters.removeIf(ac -> (ac.count == 0 || ac.type == ApplyCounter.Type.DEFAULT));
      return counters;
    }

    public IList<ApplyCounter<T>> getApplyCounters() {
      // A new list is built on each call, so the removeIf in the callers does not alter recorded
      // state.
      IList<ApplyCounter<T>> counters = GapList.create();
      doGetApplyCounters(counters);
      return counters;
    }

    /**
     * Returns the last applied predicate, null if no predicate had been applied (no value had been tested).
     *
     * @return the last applied predicate
     */
    public Predicate<T> getAppliedTestPredicate() {
      return appliedTestPredicate;
    }

    /**
     * Create a Map which indicates for which value the clause had applied by relating
     * each value applied with the predicate of the applied clause.
     *
     * @return map associating each value applied with a predicate of the applied clause
     */
    public Map<T, Predicate<T>> getApplyPredicateMap() {
      // Returns null, not an empty map, unless the mode is Mode.VALUES.
      if (!isStoreAppliedValues()) {
        return null;
      }

      Map<T, Predicate<T>> map = new HashMap<>();
      IList<ApplyCounter<T>> counters = getApplyCounters();
      for (ApplyCounter<T> counter : counters) {
        // Only predicate clauses contribute. Values are HashMap keys, so equal values applied by
        // different clauses keep the predicate of the counter listed last.
        for (T value : counter.getValues()) {
          IConditionalBaseEval<T> cond = counter.conditional;
          if (cond instanceof ConditionalPredicateClauseEval) {
            ConditionalBaseClauseEval<?, ?, ?> clauseEval = (ConditionalBaseClauseEval<?, ?, ?>) cond;
            ConditionalPredicate.ConditionalPredicateClause<T> clause = (ConditionalPredicate.ConditionalPredicateClause<T>) clauseEval.delegateTest;
            map.put(value, clause.predicate);
          }
        }
      }
      return map;
    }

    /**
     * Recursively collect ApplyCounters.
     *
     * @param counters list where to collect the results
     */
    void doGetApplyCounters(IList<ApplyCounter<T>> counters) {
      // Order example: clauses A and B, where B's action is sub-conditional S with clause C,
      // yields [A, C, S default, S total, B, default, total]. Sub-conditional counters precede
      // their owning clause, and each conditional ends with its default then total counter.
      for (IConditionalBase<T, U, R> clause : clauses) {
        IConditionalBaseEval<T> clause2 = (IConditionalBaseEval<T>) clause;
        if (clause2 instanceof ConditionalBaseEval) {
          ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) clause2;
          cbe.doGetApplyCounters(counters);
        } else if (clause2 instanceof ConditionalBaseClauseEval) {
          ConditionalBaseClauseEval<T, ?, ?> cbce = (ConditionalBaseClauseEval<T, ?, ?>) clause2;
          // Check if there is a sub conditional
          if (cbce.delegateApply instanceof ConditionalBaseEval) {
            ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) cbce.delegateApply;
            cbe.doGetApplyCounters(counters);
          }
          // Under Mode.PREDICATE this adds null, since clause counters are only created in the
          // other modes.
          counters.add(cbce.getApplyCounter());
        } else {
          throw new AssertionError();
        }
      }
      counters.add(this.defaultApplyCounter);
      counters.add(this.totalApplyCounter);
    }

    /**
     * Create a tree to traverse clauses.
     *
     * @return tree to traverse clauses
     */
    public Tree<IConditionalBaseEval<T>> getApplyTree() {
      // The root node holds null. Clauses are added beneath it by doGetApplyTree.
      Tree<IConditionalBaseEval<T>> tree = new Tree<>(null);
      doGetApplyTree(tree);
      return tree;
    }

    /**
     * Recursively construct tree of clauses.
     *
     * @param tree tree to add values to
     */
    void doGetApplyTree(Tree<IConditionalBaseEval<T>> tree) {
      for (IConditionalBase<T, U, R> clause : clauses) {
        IConditionalBaseEval<T> clause2 = (IConditionalBaseEval<T>) clause;
        if (clause2 instanceof ConditionalBaseEval) {
          ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) clause2;
          // A nested conditional clause is added as a single node without descending into its
          // clauses.
          tree.addNode(cbe);
        } else if (clause2 instanceof ConditionalBaseClauseEval) {
          ConditionalBaseClauseEval<T, ?, ?> cbce = (ConditionalBaseClauseEval<T, ?, ?>) clause2;
          tree.addNode(cbce);

          // Check if there is a sub conditional
          if (cbce.delegateApply instanceof ConditionalBaseEval) {
            ConditionalBaseEval<T, ?, ?> cbe = (ConditionalBaseEval<T, ?, ?>) cbce.delegateApply;
            cbe.doGetApplyTree(tree);
          }
        } else {
          throw new AssertionError();
        }
      }
    }

  }

  /**
   * Interface for result of evaluation.
   *
   * @param <T> type of value to be tested
   */
  interface IConditionalBaseEval<T> {

    /**
     * Format result (optionally short).
     *
     * @param showDetails if true, show details
     * @return format as String
     */
    String format(boolean showDetails);

  }

}
