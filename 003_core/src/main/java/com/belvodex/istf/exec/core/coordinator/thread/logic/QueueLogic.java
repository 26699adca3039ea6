package com.belvodex.istf.exec.core.coordinator.thread.logic;

/**
 * The queue logic defines a set of methods for handling and processing thread queues.
 * Queue logic implementations must be thread-safe.
 */
public interface QueueLogic {

	/**
	 * Implementations ignore repeat registration. The priority may be null.
	 */
	void registerThread(Long threadKey, Integer threadPriority);

	void unregisterThread(Long threadKey);

	boolean isRegisteredThread(Long threadKey);

	boolean removeRequestedThread(Long threadKey);

	/**
	 * Returns the current thread's key if it was queued, otherwise null. Throws if the thread is
	 * unregistered.
	 */
	Long nextAcquiredThread(boolean useHighQueue);

	Long nextReleasedThread();

	void interruptThread(Long threadKey);
}
