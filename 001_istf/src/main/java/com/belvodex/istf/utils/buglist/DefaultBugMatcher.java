/*
 * Matches a test against known bugs using substring wildcards. A bug applies when one of its
 * failure mappings names the test and its message fragments correspond exactly to the test's error
 * messages. Every bug is checked, so several can be returned.
 */
package com.belvodex.istf.utils.buglist;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DefaultBugMatcher implements BugMatcher {

    protected final List<? extends Bug> bugs;
    
    public DefaultBugMatcher(List<? extends Bug> bugs) {
        this.bugs = bugs;
    }
    
    @Override
    public Set<Bug> getBugs(String testMethodName, Set<String> errorMessages) {
        Set<Bug> foundBugs = new HashSet<>();
        for (Bug bugInList : bugs) {
            if (isBugInList(bugInList, testMethodName, errorMessages)) {
                foundBugs.add(bugInList);
            }
        }
        return foundBugs;
    }

    /**
     * Returns false at once for a null test name or an empty message set, so a test with no
     * messages never matches.
     */
    protected boolean isBugInList(Bug bug, String testMethodName, Set<String> errorMessages) {
        // Sanity checks
        if (testMethodName == null || errorMessages.size() == 0) return false;

        // Match with failures
        for (Pair<Set<String>, Set<String>> failure : bug.getFailures()) {
            Set<String> testMethods = failure.getLeft();
            Set<String> messages = failure.getRight();
            if (setContains(testMethods, testMethodName) && setsMatch(messages, errorMessages)) {
                return true;
            }
        }

        // No match on any failures
        return false;
    }
    
    /**
     * True when every given test item contains some bug list entry; for example,
     * "LoginTest.checkTimeout" matches the entry "checkTimeout".
     */
    private boolean setContains(Set<String> itemsFromBugList, String... itemsFromTest) {
        for (String itemFromTest : itemsFromTest) {
            boolean found = false;
            for (String itemFromBugList : itemsFromBugList) {
                if (itemsMatch(itemFromTest, itemFromBugList)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check runs both ways: every test message must contain some fragment, and every fragment
     * must be found in some message. Fragments {timeout, refused} against messages {"read
     * timeout"} fail, because "refused" matches nothing.
     */
    private boolean setsMatch(Set<String> itemsFromBugList, Set<String> itemsFromTest) {
        Set<String> matchingItems = new HashSet<>();
        for (String itemFromTest : itemsFromTest) {
            boolean found = false;
            for (String itemFromBugList : itemsFromBugList) {
                if (itemsMatch(itemFromTest, itemFromBugList)) {
                    matchingItems.add(itemFromBugList);
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return itemsFromBugList.equals(matchingItems);
    }

    protected boolean itemsMatch(String fromTest, String fromBugList) {
        // The bug list entry is wrapped as *entry*, so it matches anywhere in the test value, and
        // any * or ? inside it act as wildcards; the match is case-sensitive.
        return (fromTest != null) && (fromBugList != null) && FilenameUtils.wildcardMatch(fromTest, String.format("*%s*", fromBugList));
    }

    
}
