/*
 * Writes debug, info and error messages to the Android log, all under one shared tag.
 */
package com.pririzo.tracklib;

import android.util.Log;

/**
 * 写入 android.util.Log 的日志类
 */
public final class YHLogger {
    private static String TAG = "YHLogger";

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }
}
