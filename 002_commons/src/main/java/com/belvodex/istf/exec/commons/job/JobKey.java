/*
 * Value key made of a job's name and timestamp, matching Job.isEqual rather than Job.equals. Jobs
 * built separately for the same name and time therefore yield equal keys in hash maps and sorted
 * collections.
 */
package com.belvodex.istf.exec.commons.job;

import com.belvodex.istf.exec.commons.util.DateUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;

import java.time.LocalDateTime;

/**
 * Identifier of {@link Job} instance
 * represented as tuple of Job name and timestamp
 */
public class JobKey implements Comparable<JobKey> {
    private final String name;
    private final LocalDateTime timestamp;

    public JobKey(String name, LocalDateTime timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public static JobKey of(Job job) {
        // A null job yields a null key instead of throwing.
        return job != null ? new JobKey(job.getName(), job.getTimestamp()) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        JobKey other = (JobKey) obj;
        return ObjectUtils.equal(name, other.name)
                && DateUtils.equal(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which stays consistent with equals because equal keys share a
        // name.
        return ObjectUtils.hashCode(name);
    }

    @Override
    public int compareTo(JobKey other) {
        int result;
        // Name decides first; keys with the same name are then ordered by timestamp.
        result = ObjectUtils.compare(name, other.name);
        if (result != 0) return result;
        result = ObjectUtils.compare(timestamp, other.timestamp);
        if (result != 0) return result;
        return 0;
    }

    @Override
    public String toString() {
        return "JobKey{" +
                "name='" + name + '\'' +
                ",timestamp='" + timestamp + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }
}
