/*
 * Immutable description of a job (name, timestamp, force flag, optional priority), stamped at
 * construction with the next value of a shared static AtomicLong and the creating thread's ID.
 * Because each construction takes a new counter value, two jobs built with identical arguments
 * still differ under equals and compareTo. Use isEqual or JobKey when only name and timestamp
 * should count.
 */
package com.belvodex.istf.exec.commons.job;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.belvodex.istf.exec.commons.util.ThreadUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Data transfer object with info about a Job instance
 * <br><br>Encapsulates main properties of a job and also holds its ID and ID of its owner thread:
 * <ul>
 *     <li>
 *         <b>jobId</b> - unique ID of the job within the current JVM,
 *                        counter is incremented by specific atomic long generator
 *     </li>
 *     <li>
 *         <b>ownerThreadId</b> - ID of the thread that created the job
 *     </li>
 * </ul>
 */
public class Job implements Comparable<Job>, Serializable {
    private static final long serialVersionUID = -9211253842324563444L;
    /**
     * Shared by all instances. incrementAndGet makes the first job 1, the next 2, and so on, with
     * no duplicates even under concurrent construction.
     */
    private static final AtomicLong idGen = new AtomicLong();

    private final long jobId = idGen.incrementAndGet();
    /**
     * Names the thread that built the job, not the one that later runs it. It takes no part in
     * equals, hashCode or compareTo.
     */
    private final long ownerThreadId = ThreadUtils.getCurrentThreadId();
    private final String name;
    private final LocalDateTime timestamp;
    private final boolean isForce;
    private final Integer priority;

    public Job(String name, LocalDateTime timestamp, boolean isForce, Integer priority) {
        this.name = name;
        this.timestamp = timestamp;
        this.isForce = isForce;
        this.priority = priority;
    }

    public Job(String name, LocalDateTime timestamp) {
        this(name, timestamp, false, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Job other = (Job) obj;
        // jobId is compared first and differs for every construction, so separately built jobs
        // never compare equal. The other fields only matter for instances sharing a jobId, such as
        // a deserialized copy.
        return jobId == other.jobId
                && isForce == other.isForce
                && ObjectUtils.equal(priority, other.priority)
                && ObjectUtils.equal(name, other.name)
                && DateUtils.equal(timestamp, other.timestamp);
    }

    /**
     * Looser match than equals: the same name and timestamp count as equal regardless of ID, force
     * or priority.
     */
    public boolean isEqual(Job other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        return ObjectUtils.equal(name, other.name)
                && DateUtils.equal(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashing only the name still keeps the contract with equals, because equal jobs always
        // share a name.
        return ObjectUtils.hashCode(name);
    }

    @Override
    public int compareTo(Job other) {
        int result;
        // Creation order decides first, so an earlier-built job sorts before a later one; the
        // remaining keys only break ties between equal IDs. other is dereferenced, so a null
        // argument throws NullPointerException.
        result = Long.compare(jobId, other.jobId);
        if (result != 0) return result;
        result = Boolean.compare(isForce, other.isForce);
        if (result != 0) return result;
        result = ObjectUtils.compare(priority, other.priority);
        if (result != 0) return result;
        result = ObjectUtils.compare(name, other.name);
        if (result != 0) return result;
        result = ObjectUtils.compare(timestamp, other.timestamp);
        if (result != 0) return result;
        return 0;
    }

    @Override
    public String toString() {
        return "Job{" +
                "jobId=" + jobId +
                ",ownerThreadId=" + ownerThreadId +
                ",name='" + name + '\'' +
                ",timestamp='" + timestamp + '\'' +
                ",isForce=" + isForce +
                ",priority=" + priority +
                '}';
    }

    public long getJobId() {
        return jobId;
    }

    public long getOwnerThreadId() {
        return ownerThreadId;
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public boolean isForce() {
        return isForce;
    }

    public Integer getPriority() {
        return priority;
    }
}
