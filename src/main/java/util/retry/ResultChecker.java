/*
 * Declares one check that takes an input and its result and returns an input.
 */
package util.retry;

public interface ResultChecker<TInput, TResult> {
    TInput check(TInput input, TResult result);
}
