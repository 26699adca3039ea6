/*
 * Holds the details recorded with one visual-test snapshot: a sample number, an offset timestamp
 * and a stack trace. Values are set through the full constructor or the setters and come back from
 * the getters unchanged.
 */
package com.belvodex.istf.visual;

import java.time.OffsetDateTime;
import java.util.List;

public class SnapshotMetaInfo {

    private int sampleNumber;
    private OffsetDateTime timestamp;
    /**
     * Stored as the same list reference that was passed in, so later changes the caller makes to
     * that list show through getStackTrace.
     */
    private List<StackTraceElement> stackTrace;

    public SnapshotMetaInfo() {
    }

    public SnapshotMetaInfo(int sampleNumber, OffsetDateTime timestamp,
                            List<StackTraceElement> stackTrace) {
        this.sampleNumber = sampleNumber;
        this.timestamp = timestamp;
        this.stackTrace = stackTrace;
    }

    public int getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(int sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<StackTraceElement> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(OffsetDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
