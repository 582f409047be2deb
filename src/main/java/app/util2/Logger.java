package app.util2;

import android.util.Log;

import app.helper.NativeMethodWrapper;

/**
 * Athena 模块日志工具类，提供分级日志输出
 */
public class Logger {

    /** 调试断言是否开启（系统属性 persist.sys.assert.panic） */
    public static volatile boolean assertPanic = NativeMethodWrapper.getBooleanSystemProperty("persist.sys.assert.panic", false);

    // ==================== 分级开关 ====================

    /** 详细日志是否开启 */
    public static boolean verboseEnabled = false;

    /** 跟踪日志是否开启 */
    public static boolean traceEnabled = false;

    /** 调试日志是否开启 */
    public static boolean debugEnabled = false;

    /** 错误日志是否开启 */
    public static boolean errorEnabled = false;

    // ==================== 基础日志方法 ====================

    /**
     * 输出错误日志
     *
     * @param tag  模块标签
     * @param msg  日志消息
     */
    public static void error(String tag, String msg) {
        // All output goes under the one tag "Athena". The module tag is folded into the message as
        // "tag: msg".
        Log.e("Athena", tag + ": " + msg);
    }

    /**
     * 输出错误日志（含异常堆栈）
     *
     * @param tag 模块标签
     * @param msg 日志消息
     * @param e   异常对象
     */
    public static void errorThrowable(String tag, String msg, Throwable e) {
        // Unlike the other methods, this one joins tag and message with ":" and no space.
        Log.e("Athena", tag + ":" + msg, e);
    }

    /**
     * 输出信息日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void info(String tag, String msg) {
        Log.i("Athena", tag + ": " + msg);
    }

    /**
     * 输出警告日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void warn(String tag, String msg) {
        Log.w("Athena", tag + ": " + msg);
    }

    /**
     * 输出警告日志（含异常堆栈）
     *
     * @param tag 模块标签
     * @param msg 日志消息
     * @param e   异常对象
     */
    public static void warnThrowable(String tag, String msg, Throwable e) {
        Log.w("Athena", tag + ": " + msg, e);
    }

    // ==================== 断言相关日志 ====================

    /**
     * 断言为真时输出调试日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void debugAssert(String tag, String msg) {
        // The assert-gated methods depend only on the system property held in assertPanic, not on
        // the level switches.
        if (assertPanic) {
            Log.d("Athena", tag + ": " + msg);
        }
    }

    /**
     * 断言为真时输出详细日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void verbose(String tag, String msg) {
        if (assertPanic) {
            Log.v("Athena", tag + ": " + msg);
        }
    }

    /**
     * 断言为真时输出信息日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void infoAssert(String tag, String msg) {
        if (assertPanic) {
            Log.i("Athena", tag + ": " + msg);
        }
    }

    // ==================== 分级开关相关方法 ====================

    /**
     * 错误日志开关开启时输出调试日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void debugIfErrorEnabled(String tag, String msg) {
        // This is gated by errorEnabled, yet it writes at debug level.
        if (errorEnabled) {
            Log.d("Athena", tag + ": " + msg);
        }
    }

    /**
     * 错误日志开关开启时输出错误日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void errorIfEnabled(String tag, String msg) {
        // errorEnabled gates only this method and debugIfErrorEnabled; error() always writes.
        if (errorEnabled) {
            Log.e("Athena", tag + ": " + msg);
        }
    }

    /**
     * 检查详细日志开关
     *
     * @return boolean
     */
    public static boolean isVerboseEnabled() {
        // This only reports the flag. verbose() does not read it and checks assertPanic instead.
        return verboseEnabled;
    }

    /**
     * 跟踪日志开关开启时输出调试日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void traceIfEnabled(String tag, String msg) {
        if (traceEnabled) {
            Log.d("Athena", tag + ": " + msg);
        }
    }

    /**
     * 调试日志开关开启时输出调试日志
     *
     * @param tag 模块标签
     * @param msg 日志消息
     */
    public static void debugIfDebugEnabled(String tag, String msg) {
        if (debugEnabled) {
            Log.d("Athena", tag + ": " + msg);
        }
    }

    /**
     * 设置错误日志开关（同时刷新断言状态）
     *
     * @param enabled 是否开启
     */
    public static void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        // Every setter rereads the property. A change to it is seen only at the next setter call;
        // until then assertPanic keeps the value read at class load.
        assertPanic = NativeMethodWrapper.getBooleanSystemProperty("persist.sys.assert.panic", false);
    }

    /**
     * 设置跟踪日志开关（同时刷新断言状态）
     *
     * @param enabled 是否开启
     */
    public static void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
        assertPanic = NativeMethodWrapper.getBooleanSystemProperty("persist.sys.assert.panic", false);
    }

    /**
     * 设置详细日志开关（同时刷新断言状态）
     *
     * @param enabled 是否开启
     */
    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
        assertPanic = NativeMethodWrapper.getBooleanSystemProperty("persist.sys.assert.panic", false);
    }

    /**
     * 设置调试日志开关（同时刷新断言状态）
     *
     * @param enabled 是否开启
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        assertPanic = NativeMethodWrapper.getBooleanSystemProperty("persist.sys.assert.panic", false);
    }
}
