/*
 * Decides which known bugs apply to a test, given its non-blank error messages.
 */
package com.belvodex.istf.utils.buglist;

import java.util.Set;

public interface BugMatcher {
    
    Set<Bug> getBugs(String testCaseId, Set<String> errorMessages);
    
}
