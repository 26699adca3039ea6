/*
 * Static shortcuts for the current thread, its id and the system time, each returning whatever the
 * matching ThreadUtils or DateUtils call returns.
 */
package com.belvodex.istf.exec.core;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ThreadUtils;

public final class Utils {

    public static Thread getCurrentThread() {
        return ThreadUtils.getCurrentThread();
    }

    public static long getCurrentThreadId() {
        return ThreadUtils.getCurrentThreadId();
    }

    public static long getCurrentSystemTime() {
        return DateUtils.getCurrentSystemTime();
    }
}
