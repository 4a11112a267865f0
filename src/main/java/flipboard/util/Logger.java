package flipboard.util;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Named logs that can be switched on and off one by one (the debug settings list them). Callers
 * check {@link #isEnabled()} before building a message. Every message written through a log is
 * also kept in a small in-memory buffer, which {@link #getLogs()} returns for issue reports.
 *
 * Written in Java so callers may use both the getter and the property form (isEnabled() and
 * isEnabled, getName() and name).
 */
public final class Logger {

    /** Log tag of the app; named logs write under "tag: name". */
    public static final String tag = "app";
    public static final String appTag = tag;

    private static final int MAX_BUFFERED_LINES = 500;
    private static final Map<String, Logger> logs = new LinkedHashMap<>();
    private static final ArrayDeque<String> buffer = new ArrayDeque<>();

    /** The app's main log, enabled from the start. */
    public static final Logger main = create("main", true);

    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private final String name;
    private volatile boolean enabled;

    private Logger(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public static String tag() {
        return tag;
    }

    public static String getTag() {
        return tag;
    }

    public static String appTag() {
        return appTag;
    }

    /** Returns the log of that name, registering a new (disabled) one the first time. */
    public static Logger create(String name) {
        return create(name, false);
    }

    private static Logger create(String name, boolean enabled) {
        synchronized (logs) {
            Logger log = logs.get(name);
            if (log == null) {
                log = new Logger(name, enabled);
                logs.put(name, log);
            }
            return log;
        }
    }

    public static Logger getLog(String name) {
        return create(name);
    }

    public static List<String> getLogNames() {
        synchronized (logs) {
            List<String> names = new ArrayList<>(logs.keySet());
            Collections.sort(names);
            return names;
        }
    }

    /**
     * Turns on every log when the system log level for the app's tag is set to verbose (for
     * example with "setprop log.tag.app VERBOSE"), so all logging can be enabled without a build.
     */
    public static void initialize() {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            synchronized (logs) {
                for (Logger log : logs.values()) {
                    log.enabled = true;
                }
            }
        }
    }

    /** Writes to the main log at the given level, if it is enabled. */
    public static void log(Level level, String message) {
        main.write(level, message);
    }

    /** The buffered recent messages, one per line, or null when nothing was logged. */
    public static String getLogs() {
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String line : buffer) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String logTag() {
        return this == main ? tag : tag + ": " + name;
    }

    private void write(Level level, String message) {
        if (!enabled) {
            return;
        }
        Log.println(level.priority, logTag(), message);
        synchronized (buffer) {
            if (buffer.size() >= MAX_BUFFERED_LINES) {
                buffer.removeFirst();
            }
            buffer.addLast(level.name().charAt(0) + "/" + logTag() + ": " + message);
        }
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(Locale.US, message, args);
    }

    public void d(String message, Object... args) {
        if (enabled) write(Level.DEBUG, format(message, args));
    }

    public void debug(Function0<String> message) {
        if (enabled) write(Level.DEBUG, message.invoke());
    }

    public void debug(Throwable t, Function0<String> message) {
        if (enabled) write(Level.DEBUG, message.invoke() + "\n" + Log.getStackTraceString(t));
    }

    public void info(String message, Object... args) {
        if (enabled) write(Level.INFO, format(message, args));
    }

    public void info(Function0<String> message) {
        if (enabled) write(Level.INFO, message.invoke());
    }

    public void warning(String message, Object... args) {
        if (enabled) write(Level.WARNING, format(message, args));
    }

    public void error(String message, Object... args) {
        if (enabled) write(Level.ERROR, format(message, args));
    }

    public void error(Throwable t) {
        if (enabled) write(Level.ERROR, Log.getStackTraceString(t));
    }

    public void logThrowable(Throwable t) {
        error(t);
    }
}
