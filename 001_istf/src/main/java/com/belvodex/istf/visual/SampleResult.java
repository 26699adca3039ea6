/*
 * Mutable record of one visual sample. SnapshotCollector fills it when a sample's go() runs and
 * exposes it through getResults. Its Optional fields stay null until their setters are called, and
 * the collector sets every one of them.
 */
package com.belvodex.istf.visual;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

public class SampleResult {

	/**
	 * The per-method sample index, which is also the base of the image file name, e.g. 7 for
	 * 007.png.
	 */
	private int sampleNumber;

	private OffsetDateTime timestamp;

	/**
	 * True only when a stored snapshot existed and the image comparison found a difference.
	 */
	private boolean hasDiff;

	/**
	 * Present only when a stored snapshot was compared. It stays empty when this sample created
	 * the snapshot.
	 */
	private Optional<String> snapshotPath;

	/**
	 * Present only if the snapshot's JSON file existed when go() ran.
	 */
	private Optional<String> snapshotMetaInfoPath;

	private Optional<String> samplePath;

	private List<StackTraceElement> stackTrace;

	/**
	 * Present when no browser was available, when file reading or writing failed, or when no
	 * snapshot existed and failing on that is configured.
	 */
	private Optional<String> errorMessage;
	
	private Optional<String> label;

	public int getSampleNumber() {
		return sampleNumber;
	}

	public void setSampleNumber(int sampleNumber) {
		this.sampleNumber = sampleNumber;
	}

	public Optional<String> getSnapshotPath() {
		return snapshotPath;
	}

	public void setSnapshotPath(Optional<String> snapshotPath) {
		this.snapshotPath = snapshotPath;
	}

	public Optional<String> getSnapshotMetaInfoPath() {
		return snapshotMetaInfoPath;
	}

	public void setSnapshotMetaInfoPath(Optional<String> snapshotMetaInfoPath) {
		this.snapshotMetaInfoPath = snapshotMetaInfoPath;
	}

	public Optional<String> getSamplePath() {
		return samplePath;
	}

	public void setSamplePath(Optional<String> samplePath) {
		this.samplePath = samplePath;
	}

	public List<StackTraceElement> getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(List<StackTraceElement> stackTrace) {
		this.stackTrace = stackTrace;
	}

	public boolean isHasDiff() {
		return hasDiff;
	}

	public void setHasDiff(boolean hasDiff) {
		this.hasDiff = hasDiff;
	}

	public OffsetDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(OffsetDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public Optional<String> getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(Optional<String> errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Optional<String> getLabel() {
		return label;
	}

	public void setLabel(Optional<String> label) {
		this.label = label;
	}
	
}
