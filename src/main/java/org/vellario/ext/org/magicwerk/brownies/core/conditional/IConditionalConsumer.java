/*
 * Conditional consumer of two arguments whose doApply yields a Boolean.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.BiConsumer;

public interface IConditionalConsumer<T, U> extends IConditionalBase<T, U, Boolean>, BiConsumer<T, U> {

}
