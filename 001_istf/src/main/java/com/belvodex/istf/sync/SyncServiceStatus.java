/*
 * Holds a snapshot of SyncService state that getStatus() puts together: method counters, permit
 * figures, the thread sets, the queued requests, the current phase and the last job's name.
 * toString() renders it as a multi-line, brace-delimited text for trace logging. Nothing in the
 * class changes after construction.
 */
package com.belvodex.istf.sync;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SyncServiceStatus {
	private final int startedMethods;
	private final int finishedMethods;
	private final int availablePermits;
	/**
	 * The time in ms since a permit was last acquired or released, taken from
	 * TimedSemaphore.getIdleMillis().
	 */
	private final long millisSinceRelease;
	/**
	 * Threads that are counted as holding or requesting a permit, and the subset of them still
	 * blocked in acquire.
	 */
	private final Set<Thread> workingThreads;
	private final Set<Thread> waitingThreads;
	/**
	 * Threads currently blocked in await() on the time-shift processor and on the job processor.
	 */
	private final Set<Thread> timeshiftThreadQueue;
	private final Set<Thread> jobThreadQueue;
	/**
	 * The queued time-shift values, and the names of the queued jobs.
	 */
	private final List<LocalDateTime> timeshiftQueue;
	private final List<String> jobQueue;
	private final LocalDateTime currentPhase;
	private final String lastJob;

	/**
	 * The given collections are stored as they are. getStatus() passes copies for the thread sets.
	 */
	public SyncServiceStatus(int startedMethods, int finishedMethods, int availablePermits, long millisSinceRelease,
			Set<Thread> workingThreads, Set<Thread> waitingThreads,
			Set<Thread> timeshiftThreadQueue, Set<Thread> jobThreadQueue,
			List<LocalDateTime> timeshiftQueue, List<String> jobQueue,
			LocalDateTime currentPhase, String lastJob) {
		this.startedMethods = startedMethods;
		this.finishedMethods = finishedMethods;
		this.availablePermits = availablePermits;
		this.millisSinceRelease = millisSinceRelease;
		this.workingThreads = workingThreads;
		this.waitingThreads = waitingThreads;
		this.timeshiftThreadQueue = timeshiftThreadQueue;
		this.jobThreadQueue = jobThreadQueue;
		this.timeshiftQueue = timeshiftQueue;
		this.jobQueue = jobQueue;
		this.currentPhase = currentPhase;
		this.lastJob = lastJob;
	}

	public int getStartedMethods() {
		return startedMethods;
	}

	public int getFinishedMethods() {
		return finishedMethods;
	}

	public int getAvailablePermits() {
		return availablePermits;
	}

	public long getMillisSinceRelease() {
		return millisSinceRelease;
	}

	public Set<Thread> getWorkingThreads() {
		return workingThreads;
	}

	public Set<Thread> getWaitingThreads() {
		return waitingThreads;
	}

	public Set<Thread> getTimeshiftThreadQueue() {
		return timeshiftThreadQueue;
	}

	public Set<Thread> getJobThreadQueue() {
		return jobThreadQueue;
	}

	public List<LocalDateTime> getTimeshiftQueue() {
		return timeshiftQueue;
	}

	public LocalDateTime getCurrentPhase() {
		return currentPhase;
	}

	public String getLastJob() {
		return lastJob;
	}

	public List<String> getJobQueue() {
		return jobQueue;
	}

	/**
	 * Prints each thread as name and id. For example, a single thread "main" with id 1 becomes
	 * "[main (1)]", and an empty set becomes "[]".
	 */
	private String printThreadSet(Set<Thread> set) {
		return set.stream()
			.map(t -> String.format("%1$s (%2$d)", t.getName(), t.getId()))
			.collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public String toString() {
		// Every placeholder chooses its argument by index (%n$), so an argument is tied to a label
		// by its number, not by where it appears in the list.
		return String.format("{\n" +
				"	started methods = %1$d,\n" +
				"	finished methods = %2$d,\n" +
				"	available permits = %3$d,\n" +
				"	time since last permit acquisition/release = %4$d ms,\n" +
				"	threads that have requested permits = %5$s,\n" +
				"	threads waiting for permit = %6$s,\n" +
				"	current phase = %7$s,\n" +
				"	timeshift requests = %8$s,\n" +
				"	timeshift queue = %9$s,\n" +
				"	current job = %10$s,\n" +
				"	job requests = %11$s,\n" +
				"	job queue = %12$s\n}",
				startedMethods, finishedMethods, availablePermits, millisSinceRelease,
				printThreadSet(workingThreads), printThreadSet(waitingThreads),
				currentPhase, timeshiftQueue, printThreadSet(timeshiftThreadQueue),
				lastJob, jobQueue, printThreadSet(jobThreadQueue));
	}
}
