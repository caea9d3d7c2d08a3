/*
 * Conditional unary operator whose inputs and result share type T.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.UnaryOperator;

public interface IConditionalOperator<T> extends IConditionalBase<T, T, T>, UnaryOperator<T> {
}
