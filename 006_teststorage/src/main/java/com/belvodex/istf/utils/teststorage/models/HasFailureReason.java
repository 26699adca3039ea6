/*
 * Shared contract that lets Test and TestError each carry a FailureReason.
 */
package com.belvodex.istf.utils.teststorage.models;

public interface HasFailureReason {
    public void setFailureReason(FailureReason reason);
    public FailureReason getFailureReason();
}
