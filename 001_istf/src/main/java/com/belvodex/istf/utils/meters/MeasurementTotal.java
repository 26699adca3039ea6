/*
 * Sums milliseconds and counts the additions. Every accessor except toString is synchronized, so
 * one instance can be updated by several threads. copy takes a snapshot of both values under one
 * lock, so the time and the count match.
 */
package com.belvodex.istf.utils.meters;

/**
 * Total time and count of the metered actions under one name.
 */
public class MeasurementTotal implements Measurement {

    private long millis;
    private long count;

    public MeasurementTotal(long millis, long count) {
        this.millis = millis;
        this.count = count;
    }

    synchronized void add(long millis) {
        this.millis += millis;
        count++;
    }

    synchronized MeasurementTotal copy() {
        return new MeasurementTotal(millis, count);
    }

    @Override
    public synchronized Long getMillis() {
        return millis;
    }

    @Override
    public synchronized Long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return millis + " ms / " + count;
    }
}
