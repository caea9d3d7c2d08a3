/*
 * Conditional function; doApply takes two inputs of type T.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Function;

public interface IConditionalFunction<T, R> extends IConditionalBase<T, T, R>, Function<T, R> {

}
