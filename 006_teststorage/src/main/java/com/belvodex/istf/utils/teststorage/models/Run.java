/*
 * Holds the record of a test run for one project and suite: its lifecycle status, timestamps,
 * environment and build details, CI jobs, tags, comments and merged measurements. Time setters
 * take epoch milliseconds and wrap them in Timestamp. Effective duration accumulates across
 * restarts: setLastStarted marks the start of a span, setFinished marks its end, and
 * updateEffectiveDuration adds the gap, so both must be set before that call. The meters and
 * coalesced-run maps are created lazily and handed out as copies, so meters change only through
 * addMeters.
 */
package com.belvodex.istf.utils.teststorage.models;

import com.belvodex.istf.utils.meters.Measurement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Run extends AbstractEntity {

    public enum RunStatus {
        STARTED,
        FINISHED,
        ABORTED
    };

    private String projectName;
    private String suiteName;

    private RunStatus status;

    private Timestamp started;
    private Timestamp finished;

    private Integer testsCount;

    private String appEnvironment;

    private String testEnvironment;
    private String testBranch;

    private String buildInfo;
    private String groupId;

    private List<String> ciJobs = new ArrayList<>();
    private List<String> tags = new ArrayList<>();

    private String comments;

    private int mergeCount = 0;

    private Boolean isSandbox;

    private Timestamp lastStarted;
    private long effectiveDuration = 0;

    private Map<String, Measurement> meters;
    private Map<String, String> coalescedRuns;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getSuiteName() {
        return suiteName;
    }

    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    public RunStatus getStatus() {
        return status;
    }

    public void setStatus(RunStatus status) {
        this.status = status;
    }

    /**
     * Unboxes the Integer field, so calling this before setTestsCount throws NullPointerException.
     */
    public int getTestsCount() {
        return testsCount;
    }

    public void setTestsCount(int testsCount) {
        this.testsCount = testsCount;
    }

    public String getAppEnvironment() {
        return appEnvironment;
    }

    public void setAppEnvironment(String applicationEnvironment) {
        this.appEnvironment = applicationEnvironment;
    }

    public String getTestEnvironment() {
        return testEnvironment;
    }

    public void setTestEnvironment(String testEnvironment) {
        this.testEnvironment = testEnvironment;
    }

    public String getTestBranch() {
        return testBranch;
    }

    public void setTestBranch(String testBranch) {
        this.testBranch = testBranch;
    }

    public String getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(String buildInfo) {
        this.buildInfo = buildInfo;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Timestamp getStarted() {
        return started;
    }

    public void setStarted(long time) {
        started = new Timestamp(time);
    }

    public Timestamp getFinished() {
        return finished;
    }

    public void setFinished(long time) {
        finished = new Timestamp(time);
    }

    public void unsetFinished() {
        finished = null;
    }

    public List<String> getCiJobs() {
        return ciJobs;
    }

    public void setCiJobs(List<String> ciJobs) {
        this.ciJobs = ciJobs;
    }

    /**
     * Re-creates the list if setCiJobs was given null, then adds only non-blank values; null,
     * empty and whitespace-only names are skipped.
     */
    public void addCiJobIfExists(String ciJob) {
        if (ciJobs == null)
            ciJobs = new ArrayList<String>();
        if (!StringUtils.isBlank(ciJob))
            ciJobs.add(ciJob);
    }

    /**
     * Null gives an empty list. Otherwise the string is trimmed and split on commas with any
     * surrounding spaces, duplicates are removed, and then empty entries are dropped; e.g. " a ,
     * b,,a " becomes "a , b,,a", splits into a, b, empty, a, and ends as [a, b].
     */
    public void setTags(String tagString) {
        if (tagString == null) {
            tags = new ArrayList<String>();
            return;
        }
        tagString = tagString.trim();
        tags = Arrays.stream(tagString.split("\\s*,\\s*")).distinct().filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }

    public List<String> getTags() {
        return tags;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Joins the new text to existing comments with CRLF. Blank existing comments are replaced
     * rather than kept: old "x" plus "y" gives x, CRLF, y, while old "  " plus "y" gives just y.
     */
    public void appendComments(String comments) {
        String oldComments = this.comments;
        this.comments = (StringUtils.isBlank(oldComments) ? "" : oldComments + "\r\n") + comments;
    }

    public Integer getMergeCount() {
        return mergeCount;
    }

    /**
     * A null argument throws NullPointerException when it is unboxed into the int field.
     */
    public void setMergeCount(Integer mergeCount) {
        this.mergeCount = mergeCount;
    }

    /**
     * Creates the map on first use so getMeters and addMeters never see a null field;
     * coalescedRuns below works the same way.
     */
    private Map<String, Measurement> meters() {
        if (meters == null)
            meters = new HashMap<>();
        return meters;
    }

    private Map<String, String> coalescedRuns() {
        if (coalescedRuns == null)
            coalescedRuns = new HashMap<>();
        return coalescedRuns;
    }

    /**
     * Returns a shallow copy: changing the map does not alter the run, but the Measurement objects
     * are shared.
     */
    public Map<String, Measurement> getMeters() {
        return new HashMap<>(meters());
    }

    /**
     * An entry whose key is already present replaces the earlier Measurement.
     */
    public void addMeters(Map<String, Measurement> meters) {
        meters().putAll(meters);
    }

    public Map<String, String> getCoalescedRuns() {
        return new HashMap<>(coalescedRuns());
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public Timestamp getLastStarted() {
        return lastStarted;
    }

    public void setLastStarted(long time) {
        lastStarted = new Timestamp(time);
    }

    public void setEffectiveDuration(long effectiveDuration) {
        this.effectiveDuration = effectiveDuration;
    }

    public long getEffectiveDuration() {
        return effectiveDuration;
    }

    /**
     * Adds the milliseconds between lastStarted and finished; e.g. 1000 and 4500 add 3500. Throws
     * NullPointerException if either is unset, and a second call without new timestamps adds the
     * same span again.
     */
    public void updateEffectiveDuration() {
        effectiveDuration += finished.getTime() - lastStarted.getTime();
    }
}
