package org.vellario.ext.org.magicwerk.brownies.core.conditional;

/**
 * Common contract of a conditional: first ask canApply, then call doApply.
 */
public interface IConditionalBase<T, U, R> {

    /**
     * For given input value, tells whether an application function based on this conditional base exists.
     *
     * @param arg Input value
     * @return whether an application function exists
     */
    public boolean canApply(T arg);

    /**
     * For given input value, applies function on given conditional base and returns resulting value.
     *
     * @param arg1 Input value
     * @param arg2 Additional input value
     * @return R
     */
    public R doApply(T arg1, U arg2);
}
