package com.belvodex.istf.metrics.names;

/**
 * How a test point's duration is counted.
 */
public enum DurationType {
    TOTAL, EFFECTIVE
}
