/*
 * Turns a map of bugs keyed by id into DefaultBug objects; the YAML and JSON subclasses only
 * supply readData. Each bug needs summary, reason and a failures list. Each failure needs tests
 * and messages, each given as a single string or a list. Missing or mistyped values raise
 * BugListParsingException naming the bug id, and an empty document yields no bugs.
 */
package com.belvodex.istf.utils.buglist;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class YSONBugListReader extends DefaultBugListReader {

    private static final String SUMMARY = "summary";
    private static final String REASON = "reason";
    private static final String FAILURES = "failures";
    private static final String TESTS = "tests";
    private static final String MESSAGES = "messages";

    
    @Override
    protected List<Bug> processInputStream(FileInputStream fis, String filePath) {
        List<Bug> bugs = new ArrayList<>();
            
        // Read data into map
        Map<String,Object> list = readData(fis);

        // If the file is empty, stop
        if (list != null) {

            for (Map.Entry<String, Object> bugEntry : list.entrySet()) {
                // Extract id, summary, and failureReason. These are mandatory
                String id = bugEntry.getKey();
                // A bug value that isn't a map fails this cast, and the base loader wraps the
                // error.
                @SuppressWarnings("unchecked")
                Map<String, Object> bugData = (Map<String, Object>) bugEntry.getValue();
                String summary = extractValue(id, SUMMARY, bugData, String.class);
                String failureReason = extractValue(id, REASON, bugData, String.class);

                // Create new bug object
                DefaultBug bug = new DefaultBug(id, summary, failureReason);

                // Extract failures
                @SuppressWarnings("unchecked")
                List<Map<String,Object>> failures = extractValue(id, FAILURES, bugData, List.class);

                // Load data for each failure
                for (Map<String,Object> failureItem : failures) {
                    // Either key may hold a string or a list; tests: LoginTest with messages:
                    // [timeout, refused] gives {LoginTest} and {timeout, refused}.
                    Object rawTests = extractValue(id, TESTS, failureItem, Object.class);
                    Object rawMessages = extractValue(id, MESSAGES, failureItem, Object.class);
                    Set<String> tests = rawToSet(rawTests, id + "/" + FAILURES + "/" + TESTS);
                    Set<String> messages = rawToSet(rawMessages, id + "/" + FAILURES + "/" + MESSAGES);

                    // Record failure
                    bug.addFailure(tests, messages);
                }

                // Add bug to list
                bugs.add(bug);
            }

        }
        return bugs;
    }

    @SuppressWarnings("unchecked")
    private Set<String> rawToSet(Object rawItem, String keyName) {
        Set<String> set = new HashSet<>();
        // A single string becomes a one-element set, and repeated list items collapse into one.
        if (rawItem instanceof String) {
            set.add((String) rawItem);
        } else if (rawItem instanceof List<?>) {
            set.addAll((List<String>) rawItem);
        } else {
            throw new BugListParsingException("Item under " + keyName + " key is neither string nor list of strings");
        }
        return set;
    }
    
    <T> T extractValue(String id, String key, Map<String, Object> data, Class<T> type) {
        // Rejects both a missing key and a key whose value is null.
        Object v = data.get(key);
        if (v == null) {
            throw new BugListParsingException("Expected '" + key + "' key with non-null value under " + id);
        }
        // For example, a numeric summary fails with "Expected 'summary' value of type String
        // under" followed by the bug id.
        if (!type.isInstance(v)) {
            throw new BugListParsingException("Expected '" + key + "' value of type " + type.getSimpleName() + " under " + id);
        }
        return type.cast(v);
    }

    /**
     * May return null for an empty document, which processInputStream turns into an empty list.
     */
    protected abstract Map<String, Object> readData(FileInputStream fis);

}
