package com.belvodex.istf.exec.commons.job;

import com.belvodex.istf.exec.commons.config.PefConfigSupport;
import com.belvodex.istf.exec.commons.config.SystemConfigWrapper;
import com.belvodex.istf.exec.commons.config.TypesafeConfigSupport;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobPrioritySupport {
    private static final Logger log = LoggerFactory.getLogger(JobPrioritySupport.class);

    /**
     * Default comparator for priorities (descending order)
     */
    public static final Comparator<Integer> PRIORITY_COMPARATOR = (p1, p2) -> -1 * compare(p1, p2);

    /**
     * Compare Integer priorities
     *
     * @return a negative integer, zero, or a positive integer as {@code p1} is
     *         less than, equal to, or greater than {@code p2}
     */
    public static int compare(Integer p1, Integer p2) {
        return ObjectUtils.compare(p1, p2);
    }

    /**
     * Compare int priorities
     *
     * @return a negative integer, zero, or a positive integer as {@code p1} is
     *         less than, equal to, or greater than {@code p2}
     */
    public static int compare(int p1, int p2) {
        return Integer.compare(p1, p2);
    }

    /**
     * Check priorities for equality
     */
    public static boolean hasEqualPriority(int p1, int p2) {
        return p1 == p2;
    }

    /**
     * Check priorities for first (greater) value
     */
    public static boolean hasFirstPriority(int p1, int p2) {
        // Greater number means first priority, e.g. hasFirstPriority(10, 5) is true.
        return compare(p1, p2) > 0;
    }

    /**
     * Check priorities for last (lesser) value
     */
    public static boolean hasLastPriority(int p1, int p2) {
        return compare(p1, p2) < 0;
    }

    /**
     * Check forces for equality
     */
    public static boolean hasEqualForce(boolean f1, boolean f2) {
        return f1 == f2;
    }

    /**
     * Check forces for first ('true' value)
     */
    public static boolean hasFirstForce(boolean f1, boolean f2) {
        // True only when the first job is forced and the second is not.
        return f1 && !f2;
    }

    /**
     * Check forces for last ('false' value)
     */
    public static boolean hasLastForce(boolean f1, boolean f2) {
        return !f1 && f2;
    }

    /**
     * Check 'priority1' and 'force1' for first
     */
    public static boolean hasFirstPriority(int p1, int p2, boolean f1, boolean f2) {
        // Check priorities by simple comparison
        if (hasFirstPriority(p1, p2)) {
            return true;
        }
        // Check force flag by simple comparison
        if (hasEqualPriority(p1, p2) && hasFirstForce(f1, f2)) {
            return true;
        }
        return false;
    }

    /**
     * Check 'priority1', 'force1' and target object for first
     */
    public static boolean hasFirstPriority(int p1, int p2, boolean f1, boolean f2, Object targetId1, Object targetId2) {
        // Check priorities by simple comparison
        if (hasFirstPriority(p1, p2)) {
            return true;
        }
        // Check force flag together with target objects
        if (hasEqualPriority(p1, p2) && hasFirstForce(f1, f2, targetId1, targetId2)) {
            return true;
        }
        return false;
    }

    /**
     * Check forces (with target object processing)
     */
    public static boolean hasFirstForce(boolean f1, boolean f2, Object targetId1, Object targetId2) {
        // Check force flag
        if (hasFirstForce(f1, f2)) {
            return true;
        }
        // Check target objects
        if (hasEqualForce(f1, f2) && ObjectUtils.equal(targetId1, targetId2)) {
            return true;
        }
        return false;
    }

    /**
     * Initiate mapping of short Job names to priorities from the specified config file
     */
    public static Map<String, Integer> initJobPriorities(final String filePath, final String logName) {
        // A missing path gives an empty, modifiable map instead of reading any file.
        if (GenUtils.isEmpty(filePath)) {
            return new HashMap<>();
        }

        log.debug("--- {} 'job.priorities' BEGIN ---", logName);

        final Config fileConfig = TypesafeConfigSupport.loadConfigFromFile(filePath, null);

        final Set<String> jobNames = TypesafeConfigSupport.getPropertyNames(fileConfig);

        final SystemConfigWrapper systemConfigWrapper = new SystemConfigWrapper(
                true,
                true,
                true,
                false);

        // System overrides are merged over the file, then cut back to the names the file declares,
        // so the file decides which jobs exist and the override decides their value.
        final Config mergedConfig = systemConfigWrapper.mergeToConfig(fileConfig);
        // keep only the job names declared in the file
        final Config resultConfig = PefConfigSupport.createConfigByProperties(mergedConfig, null, jobNames);

        final Map<String, Integer> jobNamePriorities = new HashMap<>();
        final Map<String, String> jobNameOrigins = new HashMap<>();
        // This map is only used to log jobs from highest to lowest priority, with names in
        // alphabetical order within each priority.
        final Map<Integer, Set<String>> jobPriorities = new TreeMap<>(JobPrioritySupport.PRIORITY_COMPARATOR);
        final Supplier<Set<String>> jobPrioritySupplier = TreeSet<String>::new;
        for (final String jobName : jobNames) {
            final ConfigValue configValue = resultConfig.getValue(jobName);
            final String originDescription = configValue.origin().description();
            // Keeps only the text after the last dot, e.g. "jobs.priority.Login" becomes "Login";
            // jobs with the same short name overwrite each other in the map.
            final String shortJobName = jobName.substring(jobName.lastIndexOf('.') + 1);
            final String jobPrioritySource = String.valueOf(configValue.unwrapped());
            // A blank value maps to null priority; any other value that is not an integer makes
            // Integer.valueOf throw NumberFormatException.
            final Integer jobPriority = !GenUtils.isBlank(jobPrioritySource) ? Integer.valueOf(jobPrioritySource) : null;
            jobNamePriorities.put(shortJobName, jobPriority);
            jobNameOrigins.put(shortJobName, originDescription);
            CollectionUtils.appendToMapSubCollection(jobPriorities, jobPriority, shortJobName, jobPrioritySupplier);
        }

        for (final Map.Entry<Integer, Set<String>> entry : jobPriorities.entrySet()) {
            final Integer jobPriority = entry.getKey();
            for (final String jobName : entry.getValue()) {
                log.debug(String.format("%-8s : %-30s : %s", jobPriority, jobName, jobNameOrigins.get(jobName)));
            }
        }

        log.debug("--- {} 'job.priorities' END ---", logName);

        return jobNamePriorities;
    }
}
