/*
 * Fills the "{}" placeholders of a message from the arguments and writes the result at a priority
 * through android.util.Log. The five level methods differ only in the priority they pass.
 */
package com.belrazo.util;

/**
 * Thin logger over {@link android.util.Log}. Messages take "{}" placeholders that are filled, in order,
 * with the arguments; a {@link Throwable} left over as the last argument is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, tag, msg, args);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (msg != null) {
            int from = 0;
            int at;
            // The loop stops at whichever runs out first, arguments or placeholders; leftover "{}"
            // stay literal, so "a {} b {}" with one argument 1 gives "a 1 b {}".
            while (args != null && used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
        } else {
            sb.append("null");
        }
        // Only an unconsumed trailing Throwable gets a stack trace: "x {}" with a sole exception
        // prints its toString in the text and no trace. Unused arguments that are not Throwables
        // are dropped.
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append('\n').append(android.util.Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        // A null tag is logged as "", and a null message as "null" with no placeholder filled.
        android.util.Log.println(priority, tag == null ? "" : tag, sb.toString());
    }
}
