package com.belvodex.istf.exec.core.coordinator.thread.logic;

/**
 * A thread registered in {@link PriorityQueueLogic} with its priority.
 */
final class ThreadEntry {

	private final Long threadId;
	private final int priority;

	ThreadEntry(Long threadId, int priority) {
		this.threadId = threadId;
		this.priority = priority;
	}

	public Long getThreadId() {
		return threadId;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		return threadId + ":" + priority;
	}
}
