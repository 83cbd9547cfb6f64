package com.alnolix.pclutilities;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static front of PclLogManager. Messages are formatted only when arguments are given, so a
 * message may carry a stack trace with '%' in it. Logging stays off until setLog(true).
 */
public final class PclLog {

    /**
     * Each level carries the android.util.Log priority, so getValue() can go straight to logcat.
     */
    public enum Level {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        private final int mValue;

        Level(int value) {
            mValue = value;
        }

        /** The android.util.Log priority. */
        public int getValue() {
            return mValue;
        }
    }

    /** One log event; toString() is its line in a log file. */
    public static class Log {
        private final String mTag;
        private final Date mDate;
        private final Level mLevel;
        private final String mMessage;

        public Log(String tag, Date date, Level level, String message) {
            mTag = tag;
            mDate = date;
            mLevel = level;
            mMessage = message;
        }

        public String getTag() {
            return mTag;
        }

        public Level getLevel() {
            return mLevel;
        }

        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. The line
            // reads "<timestamp> W/tag: message" for WARN.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(mDate)
                    + " " + mLevel.name().charAt(0) + "/" + mTag + ": " + mMessage;
        }
    }

    /** Receives the log events on the manager's thread; load() brings back a removed listener. */
    public abstract static class Listener {
        /**
         * Atomic so that a flag set by remove() or load() on one thread is seen on the manager's
         * thread.
         */
        protected AtomicBoolean mRemoved = new AtomicBoolean(false);

        public abstract void onLogEvent(Log log) throws InterruptedException;

        void load() {
            mRemoved.set(false);
        }

        void remove() {
            mRemoved.set(true);
        }
    }

    private PclLog() {
    }

    public static void setLog(boolean log) {
        PclLogManager.setLog(log);
    }

    /** Null is the app's external files directory. */
    public static void setLogPath(Context context, String path) {
        PclLogManager.setLogPath(context, path);
    }

    /** Logs go to files of their own, or through the device's logcat program. */
    public static void setLogcat(boolean logcat) {
        // Each call installs a new listener instance.
        PclLogManager.setLogListener(logcat ? new LogcatPclLogListener() : new ThreadFilePclLogListener());
    }

    public static void v(String tag, String format, Object... args) {
        log(Level.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(Level.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(Level.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(Level.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(Level.ERROR, tag, format, args);
    }

    /**
     * The stack trace is passed as a format with no arguments, so any '%' in it is logged as is.
     */
    public static void d(String tag, Throwable t) {
        log(Level.DEBUG, tag, android.util.Log.getStackTraceString(t));
    }

    public static void i(String tag, Throwable t) {
        log(Level.INFO, tag, android.util.Log.getStackTraceString(t));
    }

    public static void w(String tag, Throwable t) {
        log(Level.WARN, tag, android.util.Log.getStackTraceString(t));
    }

    public static void e(String tag, Throwable t) {
        log(Level.ERROR, tag, android.util.Log.getStackTraceString(t));
    }

    private static void log(Level level, String tag, String format, Object... args) {
        // With no arguments, "100%" is logged verbatim. With arguments, a literal '%' must be
        // written "%%". Locale.US keeps '.' as the decimal point.
        String message = (args.length > 0) ? String.format(Locale.US, format, args) : format;
        // The time is taken at the call, not when the manager writes the event.
        PclLogManager.log(level, tag, message, new Date());
    }
}
