/*
 * Writes every SDK log line under one tag, prefixing each message with the thread ID and the
 * calling class and method. Two gates decide output: the debug-only methods check DEBUG, which is
 * fixed at class load, while logObject and logFormatted compare Log.DEBUG with logLevel, which
 * setLevel changes at run time. Error, info and wtf messages are always written. Every path goes
 * through buildMessage for formatting.
 */
package cn.m4399.ad.support;

import android.util.Log;

import java.util.Locale;

/**
 * Utility to log
 *
 */
@SuppressWarnings("unused")
public class SdkLog {

    private static final String LOG_TAG = "m4399AdSDK";
    /**
     * Starts at 0 until setLevel runs; because Log.DEBUG (3) is at least 0, logObject and
     * logFormatted print before that first call.
     */
    private static int logLevel;
    /**
     * Evaluated once when the class loads; it is true only if the platform reports the tag as
     * loggable at VERBOSE.
     */
    private static final boolean DEBUG = Log.isLoggable(LOG_TAG, Log.VERBOSE)
            || "debug".equalsIgnoreCase("release");

    public static void setLevel(boolean enableAllLog) {
        // Picks DEBUG (3) when all logs are requested or DEBUG is on, else INFO (4); with INFO the
        // check Log.DEBUG >= logLevel becomes 3 >= 4, so logObject and logFormatted go quiet.
        logLevel = enableAllLog ? Log.DEBUG : DEBUG ? Log.DEBUG : Log.INFO;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    /**
     * Use to record something just for debug.
     *
     * @param object The object you want to record
     */
    public static void logObjectIfDebug(Object object) {
        if (DEBUG) {
            // A null object prints as the text null instead of throwing.
            final String logString = object == null ? "null" : object.toString();
            Log.i(LOG_TAG, buildMessage("%s", logString));
        }
    }

    /**
     * Use to record something just for debug.
     *
     * @param message The message you would like logged.
     * @param args    Arguments referenced by the format specifiers in the format string. If there
     *                are more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void logIfDebug(String message, Object... args) {
        if (DEBUG) {
            Log.i(LOG_TAG, buildMessage(message, args));
        }
    }

    /**
     * Use to record something when the log level allows debug output.
     *
     * @param object The object you want to record
     */
    public static void logObject(Object object) {
        // Output is written at INFO priority even though the gate is the debug level.
        if (Log.DEBUG >= logLevel) {
            final String logString = object == null ? "null" : object.toString();
            Log.i(LOG_TAG, buildMessage("%s", logString));
        }
    }


    /**
     * Use to record something when the log level allows debug output.
     *
     * @param message The message you would like logged.
     * @param args    Arguments referenced by the format specifiers in the format string. If there
     *                are more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void logFormatted(String message, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.i(LOG_TAG, buildMessage(message, args));
        }
    }

    /**
     * Use to record error log.
     *
     * @param message The message you would like logged.
     * @param args    Arguments referenced by the format specifiers in the format string. If there
     *                are more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void logError(String message, Object... args) {
        Log.e(LOG_TAG, buildMessage(message, args));
    }

    /**
     * Use to record something for debug.
     *
     * @param message The message you would like logged.
     * @param args    Arguments referenced by the format specifiers in the format string. If there
     *                are more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void logInfo(String message, Object... args) {
        Log.i(LOG_TAG, buildMessage(message, args));
    }

    /**
     * Use to record the wtf log.
     *
     * @param message The message you would like logged.
     * @param args    Arguments referenced by the format specifiers in the format string. If there
     *                are more arguments than format specifiers, the extra arguments are ignored.
     */
    public static void logWtf(String message, Object... args) {
        Log.wtf(LOG_TAG, buildMessage(message, args));
    }

    private static String buildMessage(String msg, Object... args) {
        // Only a null args array skips String.format; a call with no varargs passes an empty
        // array, so format still runs and a literal % in msg must be escaped. Locale.US keeps
        // number formatting the same on every device.
        String message = args == null ? msg : String.format(Locale.US, msg, args);

        String logClassInfo = "<unknown>";
        // The stack is captured inside buildMessage, so index 0 is buildMessage and index 1 is the
        // public SdkLog method; starting at 2 reaches that method's caller.
        StackTraceElement[] exceptionStack = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2; i < exceptionStack.length; ++i) {
            StackTraceElement el = exceptionStack[i];
            if (!el.getClass().equals(SdkLog.class)) {
                final String className = el.getClassName();
                // Strips the package and any outer class names: a.b.Foo$Bar becomes Foo$Bar and
                // then Bar, which gives a label such as Bar.run.
                final String outerClassName = className.substring(className.lastIndexOf('.') + 1);
                final String realClassName = outerClassName.substring(outerClassName.lastIndexOf('$') + 1);
                logClassInfo = realClassName + "." + el.getMethodName();
                break;
            }
        }
        // The final form is [threadId] Class.method: message, for example [1] Bar.run: started.
        return String.format(Locale.US, "[%d] %s: %s",
                Thread.currentThread().getId(), logClassInfo, message);
    }

}
