package tw.com.peltanor.app.util;

public class Logger {

/**
 * Callers may pass any value, including an int status code, and nothing is evaluated beyond
 * building the arguments.
 */
public static void log(String tag, Object value) {
    // Logging is disabled; calls are no-ops.
}

}
