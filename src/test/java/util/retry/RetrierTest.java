/*
 * Pins down Retrier.retryUntil(attempts, firstInput, function, checker) by recording every input
 * the function sees; the checker returns the next input, or null to accept the output.
 */
package util.retry;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RetrierTest {
    /**
     * JUnit 4 builds a fresh instance per test, so this starts empty and one assertion can check
     * every call made in that test.
     */
    private final List<Integer> inputs = new ArrayList<Integer>();

    private Integer twice(Integer n) {
        inputs.add(n);
        return n * 2;
    }

    @Test
    public void retriesWithTheCheckersNextInputUntilItIsSatisfied() {
        // Trace: 1→2, 2→4, 4→8, 8→16; 16 is not below 10, so the checker returns null and 16 comes
        // back.
        assertEquals(Integer.valueOf(16), Retrier.retryUntil(10, 1, this::twice, (in, out) -> out < 10 ? out : null));
        assertEquals("[1, 2, 4, 8]", inputs.toString());
    }

    @Test
    public void stopsAtTheFirstSuccessOrWhenTheAttemptsRunOut() {
        assertEquals(Integer.valueOf(6), Retrier.retryUntil(3, 3, this::twice, (in, out) -> null));
        // Retrying with the same input uses up all three attempts, so the last output, 6, is
        // returned.
        assertEquals(Integer.valueOf(6), Retrier.retryUntil(3, 3, this::twice, (in, out) -> in));
        assertEquals("[3, 3, 3, 3]", inputs.toString());
    }

    @Test
    public void belowOneAttemptRunsOnceWithoutTheChecker() {
        ResultChecker<Integer, Integer> never = (in, out) -> {
            throw new AssertionError("checked");
        };
        // The checker throws if called, so a count of 0 or -1 must run the function once and skip
        // the checker.
        assertEquals(Integer.valueOf(4), Retrier.retryUntil(0, 2, this::twice, never));
        assertEquals(Integer.valueOf(4), Retrier.retryUntil(-1, 2, this::twice, never));
        assertEquals("[2, 2]", inputs.toString());
    }

    @Test
    public void anExceptionPassesThrough() {
        IOException fault = new IOException("down");
        ThrowingFunction<Integer, Integer, IOException> func = n -> {
            inputs.add(n);
            if (n > 1) {
                throw fault;
            }
            return n;
        };
        try {
            // Input 1 succeeds, and the checker then asks for 2, which throws; that same exception
            // must surface with no further attempt.
            Retrier.retryUntil(5, 1, func, (in, out) -> in + 1);
            fail();
        } catch (IOException e) {
            assertSame(fault, e);
        }
        assertEquals("[1, 2]", inputs.toString());
    }
}
