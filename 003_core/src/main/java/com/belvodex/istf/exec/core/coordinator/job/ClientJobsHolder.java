/*
 * Keeps the client jobs of one job context, keyed by their Job in insertion order, and answers the
 * owning JobContext's questions about them: may a request start, which job to request or execute
 * next, and a statistics summary. Selection walks the jobs in order and keeps a running pick,
 * which a later candidate replaces only when hasFirstPriority prefers it. The context decides
 * whether priorities count. The holder does no locking of its own; JobContext makes its calls
 * while holding its context lock.
 */
package com.belvodex.istf.exec.core.coordinator.job;

import com.belvodex.istf.exec.commons.job.Job;
import com.belvodex.istf.exec.commons.job.JobPrioritySupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ClientJobsHolder {

    private final JobContext jobContext;
    /**
     * LinkedHashMap keeps insertion order, which breaks ties in selection and decides which
     * created job getActiveThreadId finds first; putting a second ClientJob for an equal Job
     * replaces the value but keeps the original position.
     */
    private final Map<Job, ClientJob> clientJobs = new LinkedHashMap<>();

    public ClientJobsHolder(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    public void addClientJob(ClientJob clientJob) {
        clientJobs.put(clientJob.getJob(), clientJob);
    }

    public ClientJob getClientJob(Job job) {
        return clientJobs.get(job);
    }

    public boolean isEmpty() {
        return clientJobs.isEmpty();
    }

    public int getSize() {
        return clientJobs.size();
    }

    public void forEach(Consumer<ClientJob> consumer) {
        clientJobs.values().forEach(consumer);
    }

    public void forEach(Consumer<ClientJob> consumer, Predicate<ClientJob> predicate) {
        clientJobs.values().stream().filter(predicate).forEach(consumer);
    }

    /**
     * True when every job is finished, deferred, or is activeThreadId's created job; an empty
     * holder gives true, since allMatch over no elements is true.
     */
    public boolean isAllOtherClientJobsDeferred(Long activeThreadId) {
        Predicate<ClientJob> predicate = clientJob -> clientJob.isFinished()
                || clientJob.isDeferred()
                || (clientJob.isEqualToThreadId(activeThreadId) && clientJob.isCreated());
        return clientJobs.values().stream().allMatch(predicate);
    }

    /**
     * Stricter gate: finished jobs are skipped, each remaining job must be deferred or created, at
     * most one may be created, and at least one must remain. Example: finished, deferred, created
     * gives true; two created jobs give false; an empty or all-finished holder gives false.
     */
    private boolean isAllClientJobsAreDeferred() {
        boolean deferredClientJobExists = false;
        boolean createdClientJobExists = false;
        for (ClientJob clientJob : clientJobs.values()) {
            if (clientJob.isFinished()) {
                continue;
            }
            if (!clientJob.isDeferred() && !clientJob.isCreated()) {
                return false;
            }
            if (clientJob.isDeferred() && !deferredClientJobExists) {
                deferredClientJobExists = true;
            }
            if (clientJob.isCreated()) {
                if (createdClientJobExists) {
                    return false;
                } else {
                    createdClientJobExists = true;
                }
            }
        }
        return deferredClientJobExists || createdClientJobExists;
    }

    /**
     * A null threadIds skips the thread filter in canClientJobBeRequested.
     */
    public boolean doClientJobsExistForRequesting(Set<Long> threadIds) {
        if (!isAllClientJobsAreDeferred()) {
            return false;
        }
        Predicate<ClientJob> predicate = clientJob -> canClientJobBeRequested(clientJob, threadIds);
        return clientJobs.values().stream().anyMatch(predicate);
    }

    /**
     * Owner thread of the first created job in insertion order, or null when none is created.
     */
    public Long getActiveThreadId() {
        Predicate<ClientJob> predicate = clientJob -> clientJob.isCreated();
        Optional<ClientJob> activeClientJob = clientJobs.values().stream().filter(predicate).findFirst();
        return activeClientJob.isPresent() ? activeClientJob.get().getOwnerThreadId() : null;
    }

    /**
     * Returns null when the gate fails; otherwise picks among jobs owned by threadIds, ranking
     * them against the created job's owner as active thread.
     */
    public ClientJob getClientJobForRequesting(Set<Long> threadIds) {
        if (!isAllClientJobsAreDeferred()) {
            return null;
        }
        Long activeThreadId = getActiveThreadId();
        return performGettingClientJobForRequesting(threadIds, activeThreadId);
    }

    /**
     * Skips both the gate and the thread filter; the caller supplies the active thread.
     */
    public ClientJob getClientJobForRequesting(Long activeThreadId) {
        return performGettingClientJobForRequesting(null, activeThreadId);
    }

    /**
     * The first qualifying job stays selected unless a later one is preferred by hasFirstPriority,
     * so the earliest added wins where the comparison prefers neither; null when none qualifies.
     */
    private ClientJob performGettingClientJobForRequesting(Set<Long> threadIds, Long activeThreadId) {
        ClientJob selectedClientJob = null;
        for (ClientJob clientJob : this.clientJobs.values()) {
            if (canClientJobBeRequested(clientJob, threadIds) &&
                    (selectedClientJob == null || hasFirstPriority(clientJob, selectedClientJob, activeThreadId, isJobEnablePriorities()))) {
                selectedClientJob = clientJob;
            }
        }
        return selectedClientJob;
    }

    private boolean canClientJobBeRequested(ClientJob clientJob, Set<Long> threadIds) {
        return (threadIds == null || threadIds.contains(clientJob.getOwnerThreadId()))
                && jobContext.canClientJobBeExecuted(clientJob);
    }

    /**
     * Same running-pick selection over every executable job, with no thread filter and no active
     * thread.
     */
    public ClientJob getClientJobForExecuting() {
        ClientJob selectedClientJob = null;
        for (ClientJob clientJob : this.clientJobs.values()) {
            if (jobContext.canClientJobBeExecuted(clientJob)
                    && (selectedClientJob == null || hasFirstPriority(clientJob, selectedClientJob, null, isJobEnablePriorities()))) {
                selectedClientJob = clientJob;
            }
        }
        return selectedClientJob;
    }

    /**
     * With priorities on, both real priorities, both force flags and the new job's owner against
     * activeThreadId are compared; with them off, priorities are left out.
     */
    public static boolean hasFirstPriority(ClientJob newClientJob, ClientJob oldClientJob,
                                                                    Long activeThreadId, boolean enablePriorities) {
        if (enablePriorities) {
            return JobPrioritySupport.hasFirstPriority(
                    newClientJob.getRealJobPriority(), oldClientJob.getRealJobPriority(),
                    newClientJob.isForce(), oldClientJob.isForce(),
                    newClientJob.getOwnerThreadId(), activeThreadId);
        } else {
            return JobPrioritySupport.hasFirstForce(
                    newClientJob.isForce(), oldClientJob.isForce(),
                    newClientJob.getOwnerThreadId(), activeThreadId);
        }
    }

    private boolean isJobEnablePriorities() {
        return jobContext.isJobEnablePriorities();
    }

    /**
     * Each job lands in one bucket, tested in the order released, callback executed, failed, else
     * not processed. Example: two released and one failed give "clients=3
     * [MULTIPLE,released=2,failed=1]"; one executed job gives "clients=1 [executed=1]"; an empty
     * holder gives "clients=0".
     */
    public String getStatistics() {
        int allCount = 0;
        int notProcessedCount = 0;
        int executedCount = 0;
        int releasedCount = 0;
        int failedCount = 0;
        for (ClientJob clientJob : this.clientJobs.values()) {
            allCount++;
            if (clientJob.isReleased()) {
                releasedCount++;
            } else if (clientJob.isJobCallbackExecuted()) {
                executedCount++;
            } else if (clientJob.isFailed()) {
                failedCount++;
            } else {
                notProcessedCount++;
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("clients=").append(allCount);
        if (allCount == 0) {
            return builder.toString();
        }
        builder.append(" [");
        boolean added = false;
        if (allCount > 1) {
            builder.append("MULTIPLE");
            added = true;
        }
        // Each append reports whether it wrote, so the flag tells the next entry to put a comma
        // first; zero counts are skipped.
        added |= appendValue(builder, "notProcessed", notProcessedCount, added);
        added |= appendValue(builder, "executed", executedCount, added);
        added |= appendValue(builder, "released", releasedCount, added);
        added |= appendValue(builder, "failed", failedCount, added);
        builder.append(']');
        return builder.toString();
    }

    private static boolean appendValue(StringBuilder builder, String name, int value, boolean comma) {
        if (value == 0) {
            return false;
        }
        if (comma) {
            builder.append(',');
        }
        builder.append(name).append('=').append(value);
        return true;
    }
}
