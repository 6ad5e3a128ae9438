/*
 * Filters Android logging through a level computed from configuration. setLogLevel combines
 * BaseConfig's level with two app-property switches. Each wrapper forwards to android.util.Log
 * only when the configured level is at or below the wrapper's own level. A separate performance
 * level drives isPerformanceLoggable, which Profiler checks before measuring. Suppressed calls and
 * calls with a null message return 0 instead of Log's byte count.
 */
package com.torbera.NY511.util;

import android.util.Log;

import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;

public class PyxisLog {
    private PyxisLog() { /* cannot be instantiated */
    }

    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    /**
     * Lower numbers log more. The starting value 1 is below VERBOSE, so every message passes until
     * setLogLevel runs.
     */
    public static int CONFIGURED_LOG_LEVEL = 1;

    /** Indicates the log level for performance metrics. */
    public static int CONFIGURED_PERFORMANCE_LOG_LEVEL = 1;

    public static void setLogLevel() {
        // app property 37: debug logging switch
        int tempAppProperty = DBConfig.getInstance().getAppPropertyInt(AppProperty.DEVICE_LOGGING);
        // A zero switch maps to ERROR and any other value maps to DEBUG. The smaller of this and
        // BaseConfig's level wins, so the switch can only make logging more verbose. For example,
        // BaseConfig at INFO with the switch on gives DEBUG; with the switch off it stays INFO.
        if (tempAppProperty == 0)
            tempAppProperty = Log.ERROR;
        else
            tempAppProperty = Log.DEBUG;

        // app property 217: performance logging switch
        int tempPerformanceProperty = DBConfig.getInstance().getAppPropertyInt(AppProperty.PERFORMANCE_LOGGING);
        if (tempPerformanceProperty == 0)
            tempPerformanceProperty = Log.ERROR;
        else
            tempPerformanceProperty = Log.DEBUG;

        CONFIGURED_LOG_LEVEL = (BaseConfig.getLogLevel() < tempAppProperty) ? BaseConfig.getLogLevel()
                : tempAppProperty;

        // The performance level follows the same minimum rule, using its own switch.
        CONFIGURED_PERFORMANCE_LOG_LEVEL = (BaseConfig.getLogLevel() < tempPerformanceProperty) ? BaseConfig
                .getLogLevel() : tempPerformanceProperty;
    }

    public static int v(String tag, String msg) {
        // The level is checked first; a null message then returns 0 without calling Log, so
        // callers never pass null through.
        return (CONFIGURED_LOG_LEVEL <= Log.VERBOSE) ? ((msg != null) ? android.util.Log.v(tag, msg) : 0) : 0;
    }

    public static int d(String tag, String msg) {
        return (CONFIGURED_LOG_LEVEL <= Log.DEBUG) ? ((msg != null) ? android.util.Log.d(tag, msg) : 0) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return (CONFIGURED_LOG_LEVEL <= Log.DEBUG) ? ((msg != null) ? android.util.Log.d(tag, msg, tr) : 0) : 0;
    }

    public static int i(String tag, String msg) {
        return (CONFIGURED_LOG_LEVEL <= Log.INFO) ? ((msg != null) ? android.util.Log.i(tag, msg) : 0) : 0;
    }
    
    public static int i(String tag, String msg, Throwable e) {
        return (CONFIGURED_LOG_LEVEL <= Log.INFO) ? ((msg != null) ? android.util.Log.i(tag, msg, e) : 0) : 0;
    }
    public static int w(String tag, String msg) {
        int temp = 0;
        
        if(CONFIGURED_LOG_LEVEL <= android.util.Log.WARN)
        {
            if(msg != null)
            {
                temp = android.util.Log.w(tag, msg);
            }
        }
        return temp;
    }

    public static int w(String tag, Throwable tr) {
        return (CONFIGURED_LOG_LEVEL <= Log.WARN) ? android.util.Log.w(tag, tr) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return (CONFIGURED_LOG_LEVEL <= Log.WARN) ? ((msg != null) ? android.util.Log.w(tag, msg, tr) : 0) : 0;
    }

    public static int e(String tag, String msg) {
        return (CONFIGURED_LOG_LEVEL <= Log.ERROR) ? ((msg != null) ? android.util.Log.e(tag, msg) : 0) : 0;
    }

    public static int e(String tag, Throwable tr) {
        return (CONFIGURED_LOG_LEVEL <= Log.WARN) ? android.util.Log.w(tag, tr) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return (CONFIGURED_LOG_LEVEL <= Log.ERROR) ? ((msg != null) ? android.util.Log.e(tag, msg, tr) : 0) : 0;
    }

    /**
     * True when the performance switch is nonzero or BaseConfig's level is DEBUG or lower; for
     * example, BaseConfig at INFO with the switch at 0 gives INFO, so this returns false.
     */
    public static boolean isPerformanceLoggable() {
        return (CONFIGURED_PERFORMANCE_LOG_LEVEL <= Log.DEBUG);
    }
}
