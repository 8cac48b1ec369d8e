/*
 * A generic retry loop: it calls a function, lets a checker either accept the result or supply the
 * next input, and stops on acceptance or when the attempts run out, returning the last result
 * either way.
 */
package util.retry;

public final class Retrier {

    // Repeats func until the checker returns null or the attempts run out.
    public static <TInput, TResult, TException extends Throwable> TResult retryUntil(
            int maxAttempts,
            TInput input,
            ThrowingFunction<TInput, TResult, TException> func,
            ResultChecker<TInput, TResult> checker) throws TException {

        int attemptsLeft = maxAttempts;
        // A maxAttempts below 1 still calls func once and returns that result without asking the
        // checker.
        if (attemptsLeft < 1) {
            return func.apply(input);
        }

        TInput nextInput = input;
        while (true) {
            TResult result = func.apply(nextInput);
            // The checker returns the input for the next try, or null to accept this result.
            nextInput = checker.check(nextInput, result);
            if (nextInput == null) {
                return result;
            }
            // Example: with maxAttempts 3 and a checker that never accepts, func runs 3 times and
            // the third result is returned. Exceptions from func or the checker leave the loop at
            // once.
            if (--attemptsLeft < 1) {
                return result;
            }
        }
    }
}
