/*
 * Describes one file or link attached to test results: the run, test invocation and error it
 * belongs to, its URI, its kind and a label. The fields are plain and reached through getters and
 * setters. The local file path is transient, so default Java serialization skips it while the
 * other fields are kept.
 */
package com.belvodex.istf.utils.teststorage.models;

import java.util.UUID;

public class Attachment extends AbstractEntity {

    // Run causality
    private UUID runId;
    private UUID testInvocationId;
    private UUID errorId;

    private String uri;

    private Type attachmentType;

    private String label;

    private transient String localFilePath;

    /**
     * Kinds of attachment. The field holding one has no default, so getAttachmentType returns null
     * until it is set.
     */
    public static enum Type {
        SCREENSHOT,
        TEST_LOG,
        APP_LOG,
        VIDEO,
        LINK,
        S3_OBJECT,
        OTHER
    }

    public Attachment() {
        super();
    }

    public UUID getRunId() {
        return runId;
    }

    public void setRunId(UUID runId) {
        this.runId = runId;
    }

    public UUID getTestInvocationId() {
        return testInvocationId;
    }

    public void setTestInvocationId(UUID testInvocationId) {
        this.testInvocationId = testInvocationId;
    }

    public UUID getErrorId() {
        return errorId;
    }

    public void setErrorId(UUID errorId) {
        this.errorId = errorId;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Stores the argument as the URI without checking its format.
     */
    public void setUri(String externalLink) {
        this.uri = externalLink;
    }

    public Type getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(Type attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
