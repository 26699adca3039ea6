package com.belvodex.istf.utils.buglist;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One known defect, matched against a test's method name and its failure messages.
 */
public interface Bug {
    /**
     * Get bug ID
     * 
     * @return Bug id
     */
    String getId();
    
    /**
     * Get bug summary
     * 
     * @return Bug summary
     */
    String getSummary();
    
    /**
     * Get bug failure reason
     * 
     * @return Bug failure reason
     */
    String getFailureReason();
    
    /**
     * Get mappings between sets of tests that are failed and corresponding sets of messages in the tests output
     * 
     * @return List of pairs. Each pair contains set of tests as the first element and set of messages as the second one.
     */
    List<Pair<Set<String>, Set<String>>> getFailures();
}
