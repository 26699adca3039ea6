/*
 * Gives statistics code the suite's global start time, reading it from the coordinator's phase
 * coordinator on every call rather than caching it.
 */
package com.belvodex.istf.exec.core.statistics;

import com.belvodex.istf.exec.commons.ExternalSupport;
import com.belvodex.istf.exec.core.coordinator.MainCoordinator;

import java.time.LocalDateTime;

public final class StatisticsExternalSupport implements ExternalSupport {

	private final MainCoordinator mainCoordinator;

	/**
	 * A protected constructor in a final class means only same-package code, such as the gatherer,
	 * creates instances.
	 */
	protected StatisticsExternalSupport(MainCoordinator mainCoordinator) {
		this.mainCoordinator = mainCoordinator;
	}

	public LocalDateTime getGlobalStartTime() {
		return mainCoordinator.getPhaseCoordinator().getGlobalStartTime();
	}

}
