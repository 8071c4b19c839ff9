package logging;

import android.net.VpnService;
import android.util.Log;

/**
 * The app's logging facade over android.util.Log. Debug output follows the level that
 * {@link #setDebugLevel(int)} sets (a negative level silences it). The short names (d, i, w, e)
 * and the long ones are the same calls.
 */
public class Logger {
    private static final Logger instance = new Logger();
    private static volatile int debugLevel = 0;

    public static Logger getInstance() {
        return instance;
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }

    public void log(String msg) {
        debug("Logger", msg);
    }

    /** The logger writes to the local log only: it has no socket that the VPN must keep outside. */
    public boolean protectSocket(VpnService service) {
        return true;
    }

    public void onVpnEstablished() {
        info("Logger", "vpn established");
    }

    public void onActiveTunnelChanged() {
        info("Logger", "active tunnel changed");
    }

    private static String tag(String tag) {
        return tag == null || tag.isEmpty() ? "CyviFen" : tag;
    }

    public static void debug(String tag, String msg) {
        if (debugLevel >= 0) Log.d(tag(tag), String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    /** level: 0 debug, 1 info, 2 warning, 3 and above error. */
    public static void error(String tag, String msg, Throwable t, int level) {
        Log.println(level <= 0 ? Log.DEBUG : level == 1 ? Log.INFO : level == 2 ? Log.WARN : Log.ERROR,
                tag(tag), msg + (t == null ? "" : "\n" + Log.getStackTraceString(t)));
    }

    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void w(String tag, String msg) { warn(tag, msg); }
    public static void e(String tag, String msg, Throwable t, int level) { error(tag, msg, t, level); }
    public static void log(String tag, String msg) { debug(tag, msg); }
    public static void logInfo(String tag, String msg) { info(tag, msg); }
    public static void logWarning(String tag, String msg) { warn(tag, msg); }
    public static void warning(String tag, String msg) { warn(tag, msg); }
    public static void logError(String tag, String msg, Throwable t, int level) { error(tag, msg, t, level); }
    public static void exception(String tag, String msg, Throwable t, int level) { error(tag, msg, t, level); }
}
