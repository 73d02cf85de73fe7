/*
 * Gates Android logcat output behind a static bitmask of enabled levels set from the build
 * configuration. Each log* method passes its Log priority to logIfEnabled, which returns at once
 * when no flag is set, and then to dispatchLog, which maps the priority to its flag bit and writes
 * only if that bit is set. The *WithLocation methods bypass the mask and append the caller's file,
 * line and method name. enableLogging and disableLogging change the mask at run time for every
 * caller.
 */
package com.zalvilor.android.airshare.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zalvilor.android.airshare.BuildConfig;
import com.zalvilor.android.airshare.SmartShare;

public class DebugLog {

    /**
     * Priority values of android.util.Log, from VERBOSE at 2 up to ASSERT at 7, used to pick the
     * logcat call; they are not flag bits.
     */
    public static final int LEVEL_VERBOSE = android.util.Log.VERBOSE;
    public static final int LEVEL_DEBUG = android.util.Log.DEBUG;
    public static final int LEVEL_INFO = android.util.Log.INFO;
    public static final int LEVEL_WARN = android.util.Log.WARN;
    public static final int LEVEL_ERROR = android.util.Log.ERROR;
    public static final int LEVEL_ASSERT = android.util.Log.ASSERT;

    /**
     * One bit per level, combined into enabledFlags; e.g. FLAG_DEBUG | FLAG_WARN is 10.
     */
    public static final int FLAG_VERBOSE = 1;
    public static final int FLAG_DEBUG = 2;
    public static final int FLAG_INFO = 4;
    public static final int FLAG_WARN = 8;
    public static final int FLAG_ERROR = 16;

    /**
     * Process-wide mask of enabled FLAG_* bits; 0 turns all gated output off.
     */
    private static int enabledFlags = 0;

    static {
        if (BuildConfig.DEBUG_LOGGING_ENABLED) {
            // Debug-logging builds get 1|2|8|16 = 27; FLAG_INFO is left out, so logInfo stays
            // silent until enableLogging(FLAG_INFO) is called.
            enabledFlags = FLAG_VERBOSE | FLAG_DEBUG | FLAG_WARN
                    | FLAG_ERROR;
        } else {
            enabledFlags = 0;
        }
    }

    /**
     * ORs the given bits into the mask; it reads application info through
     * SmartShare.getInstance(), so that instance must already exist.
     */
    public static void enableLogging(int flags) {
        if ((SmartShare.getInstance()
                .getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                != 0) {
            enabledFlags |= flags;
        } else {
            enabledFlags |= flags;
        }
    }

    public static void disableLogging(int flags) {
        // Clears only the given bits; e.g. disableLogging(FLAG_DEBUG) on 27 leaves 25.
        enabledFlags &= ~flags;
    }

    private static void logIfEnabled(int level, String tag, String msg,
            Throwable tr) {
        // Early exit when logging is fully off; otherwise dispatchLog still checks the specific
        // bit.
        if (enabledFlags == 0) {
            return;
        }

        dispatchLog(level, tag, msg, tr);
    }

    public static boolean isEnabled(int flag) {
        // True only when every bit of flag is set, so a combined flag such as 3 needs both verbose
        // and debug; a flag of 0 is always true.
        return ((enabledFlags & flag) == flag);
    }

    private static void dispatchLog(int level, String tag, String msg,
            Throwable tr) {
        // LEVEL_ASSERT has no case and falls to default, so logAssert and its variants write
        // nothing.
        switch (level) {
            case LEVEL_VERBOSE:
                if (isEnabled(FLAG_VERBOSE)) {
                    android.util.Log.v(tag, msg, tr);
                }
                break;
            case LEVEL_DEBUG:
                if (isEnabled(FLAG_DEBUG)) {
                    android.util.Log.d(tag, msg, tr);
                }
                break;
            case LEVEL_INFO:
                if (isEnabled(FLAG_INFO)) {
                    android.util.Log.i(tag, msg, tr);
                }
                break;
            case LEVEL_WARN:
                if (isEnabled(FLAG_WARN)) {
                    android.util.Log.w(tag, msg, tr);
                }
                break;
            case LEVEL_ERROR:
                if (isEnabled(FLAG_ERROR)) {
                    android.util.Log.e(tag, msg, tr);
                }
                break;
            default:
        }
    }

    public static void logVerbose(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_VERBOSE, tag, msg, tr);
    }

    public static void logVerboseSimple(String tag, String msg) {
        logVerbose(tag, msg, null);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_DEBUG, tag, msg, tr);
    }

    public static void logDebugSimple(String tag, String msg) {
        logDebug(tag, msg, null);
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_INFO, tag, msg, tr);
    }

    public static void logInfoSimple(String tag, String msg) {
        logInfo(tag, msg, null);
    }

    public static void logWarn(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_WARN, tag, msg, tr);
    }

    public static void logWarnSimple(String tag, String msg) {
        logWarn(tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_ERROR, tag, msg, tr);
    }

    public static void logErrorSimple(String tag, String msg) {
        logError(tag, msg, null);
    }

    public static void logAssert(String tag, String msg, Throwable tr) {
        logIfEnabled(LEVEL_ASSERT, tag, msg, tr);
    }

    public static void logAssertSimple(String tag, String msg) {
        logAssert(tag, msg, null);
    }

    public static void logWarnThrowable(String tag, Throwable tr) {
        logWarn(tag, null, tr);
    }

    public static void logAssertThrowable(String tag, Throwable tr) {
        logAssert(tag, null, tr);
    }

    public static void logErrorWithLocation(String tag, String msg) {
        // Passes Log priority 6 (ERROR) straight to Log.println; none of the *WithLocation methods
        // consult enabledFlags.
        printWithLocation(tag, msg, 6);
    }

    public static void logDebugWithLocation(String tag, String msg) {
        printWithLocation(tag, msg, 3);
    }

    public static void logWarnWithLocation(String tag, String msg) {
        printWithLocation(tag, msg, 5);
    }

    public static void logInfoWithLocation(String tag, String msg) {
        printWithLocation(tag, msg, 4);
    }

    public static void logVerboseWithLocation(String tag, String msg) {
        printWithLocation(tag, msg, 2);
    }

    private static void printWithLocation(String tag, String message, int level) {
        Throwable throwable = new Throwable();
        StackTraceElement[] everyStack = throwable.getStackTrace();
        try {
            // Frame [0] is this method, [1] the log*WithLocation wrapper and [2] its caller, the
            // line reported. A shorter stack or a null file name falls back to the bare message.
            StackTraceElement stack = everyStack[2];
            String getFileName = stack.getFileName();
            // Keeps the text before the first dot, e.g. MainActivity.java becomes MainActivity, so
            // output reads msg----MainActivity:42:onCreate().
            String fName = getFileName.split("\\.")[0];
            int getLineNumber = stack.getLineNumber();
            String methodName = stack.getMethodName();
            Log.println(level, tag,
                    message + "----" + fName + ":" + getLineNumber + ":"
                            + methodName + "()");
        } catch (Exception e) {
            Log.println(level, tag, message);
        }
    }
}
