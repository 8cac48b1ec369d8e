/*
 * Writes log lines to standard output. Every public method passes its values, with a fixed tag, to
 * write, which puts the tag in brackets and then each value after one space. exception writes its
 * line and then prints the stack trace to the same stream.
 */
package common;

/**
 * The app's log. Every call prints its tag and values on one line of standard output.
 */
public class Logger {

    public static void log(Object... args) { write("log", args); }
    public static void debug(Object... args) { write("debug", args); }
    public static void trace(Object... args) { write("trace", args); }
    public static void info(Object... args) { write("info", args); }
    public static void warn(Object... args) { write("warn", args); }
    public static void print(Object... args) { write("print", args); }
    public static void d(Object... args) { write("d", args); }
    public static void e(Object... args) { write("e", args); }
    public static void event(Object... args) { write("event", args); }
    public static void errorLog(Object... args) { write("error", args); }
    public static void dump(Object... args) { write("dump", args); }
    public static void printScale(Object... args) { write("scale", args); }
    public static void printGap(Object... args) { write("gap", args); }
    public static void printSize(Object... args) { write("size", args); }

    public static void exception(Throwable t) {
        write("exception", new Object[]{t});
        t.printStackTrace(System.out);
    }

    /**
     * Values go through StringBuilder.append(Object), so null prints as "null". For example,
     * debug("loadEffect", "tap", 3, 0) prints "[debug] loadEffect tap 3 0", and a call with no
     * values prints only "[log]".
     */
    private static void write(String level, Object[] args) {
        StringBuilder line = new StringBuilder("[").append(level).append("]");
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        System.out.println(line);
    }
}
