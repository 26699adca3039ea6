/*
 * Holds one known bug's id, summary and reason, plus a growing list of failure mappings. Each
 * mapping pairs a set of test names with a set of expected message fragments. Readers create it
 * through the package-private constructor and fill it with addFailure.
 */
package com.belvodex.istf.utils.buglist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class DefaultBug implements Bug {

    private final String id;
    private final String summary;
    private final String failureReason;

    private List<Pair<Set<String>, Set<String>>> failures;
    
    DefaultBug(String id, String summary, String failureReason) {
        this.id = id;
        this.summary = summary;
        this.failureReason = failureReason;
        
        failures = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getSummary() {
        return summary;
    }
    
    @Override
    public String getFailureReason() {
        return failureReason;
    }
    
    @Override
    public List<Pair<Set<String>, Set<String>>> getFailures() {
        // Returns a new list, so callers can't add mappings through it, but the pairs and their
        // sets are shared with this bug.
        return new ArrayList<>(failures);
    }
    
    public void addFailure(Set<String> tests, Set<String> messages) {
        failures.add(Pair.of(tests, messages));
    }

    /**
     * Wraps a single test name into a one-element set.
     */
    public void addFailure(String test, Set<String> messages) {
        Set<String> tests = new HashSet<>(1);
        tests.add(test);
        addFailure(tests, messages);
    }

    @Override
    public String toString() {
        // For example, "42: Login fails (timeout, 2 failure mappings)".
        return String.format("%1$s: %2$s (%3$s, %4$s failure mappings)", id, summary, failureReason, failures.size());
    }
    
}
