package com.belvodex.istf.utils.buglist;

import java.io.File;
import java.util.List;

/** INTERFACE FOR A BUG LIST READER
 * 
 * Your BugListReader implementation must have a default constructor to be instantiated by its class name
 * 
 * 
 */
public interface BugListReader {
    
    /**
     * Load the specified bug list file
     * 
     * @param bugListFile The bug list file to process
     * @return A list of Bug objects
     */
    List<? extends Bug> loadBugs(File bugListFile);
    
}
