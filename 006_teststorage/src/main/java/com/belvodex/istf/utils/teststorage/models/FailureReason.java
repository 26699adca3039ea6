/*
 * Classifies why a test failed, and gives each constant a severity from 0 (ENV) to 4 (UNKNOWN)
 * that is used only for ordering.
 */
package com.belvodex.istf.utils.teststorage.models;

import java.util.Comparator;

public enum FailureReason {
    UNKNOWN(4),
    PROD(3),
    PERF(2),
    AUTO(1),
    ENV(0);

    private int severity;

    FailureReason(int severity) {
        this.severity = severity;
    }

    public static FailureReason fromString(String value) {
        for (FailureReason reason : FailureReason.values()) {
            if (reason.name().equals(value))
                return reason;
        }
        // A name that does not match exactly, including null or a different case, falls back to
        // PROD rather than UNKNOWN.
        return PROD;
    }

    /**
     * Orders by severity with null lowest; e.g. AUTO against PROD gives 1 - 3 = -2, so PROD ranks
     * higher.
     */
    public static Comparator<FailureReason> comparator = new Comparator<FailureReason>() {

        @Override
        public int compare(FailureReason o1, FailureReason o2) {
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (o2 == null) {
                    return 1;
                } else {
                    return o1.severity - o2.severity;
                }
            }
        }
    };
}
