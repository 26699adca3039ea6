/*
 * Constant metric name strings; the private constructor blocks instantiation, so the class is used
 * only through these static fields.
 */
package com.belvodex.istf.metrics.names;

public final class MetricNames {

    public static final String TIMESHIFT_PHASE = "timeshift_phase";
    public static final String GET_BROWSER = "get_browser";
    public static final String EXECUTE_JOB = "execute_job";
    public static final String THREAD_LIMITER = "thread_limiter";
    public static final String TOTAL_DURATION = "total_duration";

    private MetricNames() {
        //NOP
    }
}
