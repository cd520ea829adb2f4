package com.pririzo.tracklib;

/**
 * 提供库内共用的对象
 */
public final class YHFactory {
    private static final YHLogger logger = new YHLogger();

    /**
     * The one logger that both HTTPTools write through.
     */
    public static YHLogger getLogger() {
        return logger;
    }
}
