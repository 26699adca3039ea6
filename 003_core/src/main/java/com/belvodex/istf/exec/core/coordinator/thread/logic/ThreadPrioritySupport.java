package com.belvodex.istf.exec.core.coordinator.thread.logic;

import com.belvodex.istf.exec.commons.util.ObjectUtils;

/**
 * Thread priority supporting class.
 * The class represents the most general priority description,
 * so no actual priority types are contained in this class.
 * For all thread priority operations the class contains
 * the number of common methods that should be used in logic implementations.
 */
public final class ThreadPrioritySupport {

	/**
	 * Null handling follows ObjectUtils.compare.
	 */
	public static int compare(Integer priority1, Integer priority2) {
		return ObjectUtils.compare(priority1, priority2);
	}

	public static int compare(int priority1, int priority2) {
		return Integer.compare(priority1, priority2);
	}

	public static boolean hasEqualPriority(int priority1, int priority2) {
		return priority1 == priority2;
	}

	/**
	 * True when the first priority is strictly greater, so equal priorities return false here and
	 * in hasLastPriority.
	 */
	public static boolean hasFirstPriority(int priority1, int priority2) {
		return compare(priority1, priority2) > 0;
	}

	public static boolean hasLastPriority(int priority1, int priority2) {
		return compare(priority1, priority2) < 0;
	}
}
