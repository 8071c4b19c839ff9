package logging;

/**
 * The second logging entry point the code uses; it writes through {@link Logger}. A report is a
 * warning-level line tagged as a report.
 */
public class Log2 {
    public static void d(String tag, String msg) { Logger.debug(tag, msg); }
    public static void e(String tag, String msg) { Logger.error(tag, msg, null, 3); }
    public static void debug(String tag, String msg) { Logger.debug(tag, msg); }
    public static void log(String tag, String msg) { Logger.debug(tag, msg); }
    public static void info(String tag, String msg) { Logger.info(tag, msg); }
    public static void notice(String tag, String msg) { Logger.info(tag, msg); }
    public static void logEvent(String tag, String msg) { Logger.info(tag, msg); }
    public static void warn(String tag, String msg) { Logger.warn(tag, msg); }
    public static void warning(String tag, String msg) { Logger.warn(tag, msg); }
    public static void logWarning(String tag, String msg) { Logger.warn(tag, msg); }
    public static void report(String tag, String msg) { Logger.warn(tag, "report: " + msg); }
    public static void error(String tag, String msg) { Logger.error(tag, msg, null, 3); }
    public static void logError(String tag, String msg) { Logger.error(tag, msg, null, 3); }
    public static void error(String tag, String msg, Throwable t, int level) { Logger.error(tag, msg, t, level); }
    public static void logException(String tag, String msg, Throwable t, int level) { Logger.error(tag, msg, t, level); }
}
