/*
 * The states of a client job, each carrying its lower-case name as the description used in logs.
 */
package com.belvodex.istf.exec.core.coordinator.job;

public enum ClientJobState {
	CREATED, DEFERRED, REQUESTED, EXECUTING, EXECUTED, RELEASED, FAILED;

	private final String description;

	ClientJobState() {
		this.description = name().toLowerCase();
	}

	public String getDescription() {
		return description;
	}
}
