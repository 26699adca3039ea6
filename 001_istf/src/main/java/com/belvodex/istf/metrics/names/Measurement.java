package com.belvodex.istf.metrics.names;

/**
 * Measurements reported as points, named as in {@link MetricNames}.
 */
public enum Measurement {
    TIMESHIFT_PHASE, GET_BROWSER, EXECUTE_JOB, THREAD_LIMITER, TOTAL_DURATION
}
