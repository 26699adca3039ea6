/*
 * Counts threads that run under the limit and parks the surplus in two priority-ordered waiting
 * queues, all behind one lock object. A thread asking to run raises testActiveThreadsCount; if
 * that count minus the queued entries exceeds the limit, its entry joins a queue and its id is
 * returned so the caller can be locked. A finishing thread lowers the count and, if room remains,
 * the next entry is polled, taking the high queue before the general one, and its id is returned
 * to be woken. Each thread's priority is fixed at registration and kept in a ThreadEntry shared by
 * the map and the queues.
 */
package com.belvodex.istf.exec.core.coordinator.thread.logic;

import com.belvodex.istf.exec.core.Utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriorityQueueLogic implements QueueLogic {

	private static final Logger log = LoggerFactory.getLogger(PriorityQueueLogic.class);

	/**
	 * Negated so the entry that ThreadPrioritySupport.compare ranks greater sorts first and is
	 * polled first; PriorityQueue sets no order among entries of equal priority.
	 */
	private static final Comparator<ThreadEntry> PRIORITY_COMPARATOR =
			(entry1, entry2) -> -1 * ThreadPrioritySupport.compare(entry1.getPriority(), entry2.getPriority());

	/**
	 * Every public method holds this lock for all its reads and writes of the collections and
	 * counter below.
	 */
	private final Object logicLock = new Object();
	private final String logicName = getClass().getSimpleName();
	private final int activeThreadsMaxLimit;
	private final int defaultThreadPriority;
	private final Map<Long, ThreadEntry> registeredThreads = new HashMap<>();
	/**
	 * Ids queued by nextAcquiredThread whose mark has not yet been taken off through
	 * removeRequestedThread; interrupting or unregistering also clears it.
	 */
	private final Set<Long> requestedThreads = new HashSet<>();
	/**
	 * Lets interruptThread act once per thread; an id leaves this set only when its thread is
	 * unregistered.
	 */
	private final Set<Long> interruptedThreads = new HashSet<>();
	private final Queue<ThreadEntry> generalThreadsQueue = new PriorityQueue<>(PRIORITY_COMPARATOR);
	private final Queue<ThreadEntry> highThreadsQueue = new PriorityQueue<>(PRIORITY_COMPARATOR);

	/**
	 * Counts threads between nextAcquiredThread and nextReleasedThread, queued ones included; the
	 * number actually running is this minus both queue sizes.
	 */
	private int testActiveThreadsCount;

	public PriorityQueueLogic(int activeThreadsMaxLimit, int defaultThreadPriority) {
		this.activeThreadsMaxLimit = activeThreadsMaxLimit;
		this.defaultThreadPriority = defaultThreadPriority;
	}

	@Override
	public void registerThread(Long threadKey, Integer threadPriority) {
		synchronized (this.logicLock) {
			// A repeated registration is ignored, so the priority given first stays in force.
			if (doesRegisteredThreadExist(threadKey)) { return; }
			int concretePriority = threadPriority != null ? threadPriority : this.defaultThreadPriority;
			ThreadEntry threadEntry = new ThreadEntry(threadKey, concretePriority);
			this.registeredThreads.put(threadKey, threadEntry);
			log.debug("{}. Thread is registered (threadId={}, threadPriority={}, {})",
					this.logicName, threadKey, concretePriority, getStatistics());
		}
	}

	@Override
	public void unregisterThread(Long threadKey) {
		synchronized (this.logicLock) {
			if (!doesRegisteredThreadExist(threadKey)) { return; }
			ThreadEntry threadEntry = this.registeredThreads.remove(threadKey);
			this.interruptedThreads.remove(threadKey);
			this.requestedThreads.remove(threadKey);
			// With true, a thread still waiting in a queue also has its acquire taken off the
			// counter; a thread not in a queue keeps its count.
			removeThreadFromWaitingQueue(threadEntry, true);
			log.debug("{}. Thread is unregistered (threadId={}, threadPriority={}, {})",
					this.logicName, threadKey, threadEntry.getPriority(), getStatistics());
		}
	}

	@Override
	public boolean isRegisteredThread(Long threadKey) {
		synchronized (this.logicLock) {
			return doesRegisteredThreadExist(threadKey);
		}
	}

	@Override
	public boolean removeRequestedThread(Long threadKey) {
		synchronized (this.logicLock) {
			return this.requestedThreads.remove(threadKey);
		}
	}

	@Override
	public Long nextAcquiredThread(boolean useHighQueue) {
		Thread currentThread = Utils.getCurrentThread();
		Long threadKey = currentThread.getId();
		synchronized (this.logicLock) {
			// The key is always the current thread's id, so only a thread registered beforehand
			// may acquire; any other gets an IllegalStateException.
			if (!doesRegisteredThreadExist(threadKey)) {
				throw new IllegalStateException(String.format("%s. Unregistered thread (threadId=%s)", this.logicName, threadKey));
			}
			incrementTestActiveThreads();
			// The count is raised before this check, so an interrupted thread returns null and is
			// counted as running without being queued.
			if (currentThread.isInterrupted()) {
				log.debug("{}. thread was interrupted (threadId={}, {})", this.logicName, threadKey, getStatistics());
				return null;
			}
			int limiterActiveThreadsCount = countLimiterActiveThreads();
			// Example with limit 2: two threads run and a third asks, so the count reaches 3 and
			// the third is queued, which brings the running count back to 2.
			if (limiterActiveThreadsCount <= this.activeThreadsMaxLimit) {
				log.debug("{}. check to acquire thread (threadId={}, {})", this.logicName, threadKey, getStatistics());
				return null;
			}
			// The queued entry is the same object held in registeredThreads, which lets later
			// removals find it.
			ThreadEntry threadEntry = this.registeredThreads.get(threadKey);
			if (useHighQueue) {
				this.highThreadsQueue.add(threadEntry);
			} else {
				this.generalThreadsQueue.add(threadEntry);
			}
			this.requestedThreads.add(threadKey);
			log.debug("{}. current thread is added to waiting queue (threadId={}, {}, useHighQueue={})",
					this.logicName, threadKey, getStatistics(), useHighQueue);
			return threadKey;
		}
	}

	@Override
	public Long nextReleasedThread() {
		Long threadId = Utils.getCurrentThreadId();
		synchronized (this.logicLock) {
			decrementTestActiveThreads();
			int limiterActiveThreadsCount = countLimiterActiveThreads();
			// After this thread's decrement, a waiter is polled only if the count is still under
			// the limit. The polled entry leaves the queue, so the running count rises again
			// by one.
			if (limiterActiveThreadsCount >= this.activeThreadsMaxLimit || isEmptyWaitingQueue()) {
				log.debug("{}. check to release thread (threadId={}, {})", this.logicName, threadId, getStatistics());
				return null;
			}
			// Any entry in the high queue is woken before every general-queue entry, whatever
			// their priorities.
			boolean useHighQueue = !this.highThreadsQueue.isEmpty();
			ThreadEntry threadEntry;
			if (useHighQueue) {
				threadEntry = this.highThreadsQueue.poll();
			} else {
				threadEntry = this.generalThreadsQueue.poll();
			}
			log.debug("{}. thread is released from waiting queue (threadId={}, releasedThreadId={}, threadPriority={}, {}, useHighQueue={})",
					this.logicName, threadId, threadEntry.getThreadId(), threadEntry.getPriority(), getStatistics(), useHighQueue);
			return threadEntry.getThreadId();
		}
	}

	@Override
	public void interruptThread(Long threadKey) {
		long threadId = Utils.getCurrentThreadId();
		synchronized (this.logicLock) {
			if (!doesRegisteredThreadExist(threadKey)) { return; }
			// A second interrupt of the same thread only logs a warning.
			if (this.interruptedThreads.contains(threadKey)) {
				log.warn("Test thread was interrupted earlier (threadId={})", threadKey);
				return;
			}
			this.interruptedThreads.add(threadKey);
			ThreadEntry threadEntry = this.registeredThreads.get(threadKey);
			this.requestedThreads.remove(threadKey);
			// With false, the thread's earlier acquire stays counted, so taking it off the queue
			// raises the running count by one without a nextReleasedThread call.
			removeThreadFromWaitingQueue(threadEntry, false);
			log.debug("{}. thread is interrupted (threadId={}, interruptedThreadId={}, {})",
					this.logicName, threadId, threadKey, getStatistics());
		}
	}

	private boolean doesRegisteredThreadExist(Long threadKey) {
		return this.registeredThreads.containsKey(threadKey);
	}

	private void incrementTestActiveThreads() {
		this.testActiveThreadsCount++;
	}

	private void decrementTestActiveThreads() {
		this.testActiveThreadsCount--;
	}

	private int countLimiterActiveThreads() {
		return this.testActiveThreadsCount - (this.generalThreadsQueue.size() + this.highThreadsQueue.size());
	}

	private boolean isEmptyWaitingQueue() {
		return this.generalThreadsQueue.isEmpty() && this.highThreadsQueue.isEmpty();
	}

	private boolean removeThreadFromWaitingQueue(ThreadEntry threadEntry, boolean decrementTestActiveThreads) {
		// The high queue is searched first; the general queue is searched only when the entry was
		// not found there.
		boolean removed = this.highThreadsQueue.remove(threadEntry) || this.generalThreadsQueue.remove(threadEntry);
		if (removed) {
			if (decrementTestActiveThreads) {
				decrementTestActiveThreads();
			}
			log.debug("{}. thread is removed from waiting queue (threadId={}, {})",
					this.logicName, threadEntry.getThreadId(), getStatistics());
		}
		return removed;
	}

	private String getStatistics() {
		// Skips building the text when debug logging is off, since every log call above evaluates
		// this argument first.
		if (!log.isDebugEnabled()) { return ""; }
		int limiterActiveThreadsCount = countLimiterActiveThreads();
		return "limiterActiveThreads=" + limiterActiveThreadsCount +
				", testActiveThreads=" + this.testActiveThreadsCount +
				(!this.interruptedThreads.isEmpty() ? ", interruptedActiveThreads=" + this.interruptedThreads.size() : "") +
				", registeredThreads=" + this.registeredThreads.size() +
				", genQueue=" + this.generalThreadsQueue.size() +
				", highQueue=" + this.highThreadsQueue.size();
	}
}
