/*
 * A function whose apply may throw the checked exception type TException; Retrier uses it for the
 * call it repeats.
 */
package util.retry;

public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput input) throws TException;
}
