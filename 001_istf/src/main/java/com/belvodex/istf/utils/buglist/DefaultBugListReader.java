/*
 * Base for file-based readers. It opens the file, passes the stream and absolute path to the
 * subclass parser, and wraps any failure in a BugListParsingException naming that path. The stream
 * is closed in finally, and an error while closing is only logged.
 */
package com.belvodex.istf.utils.buglist;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultBugListReader implements BugListReader {
    
    /**
     * This logger is keyed to BugList, so reader messages appear under that class's logger name.
     */
    protected static final Logger log = LoggerFactory.getLogger(BugList.class);
    
    @Override
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public List<Bug> loadBugs(File bugListFile) {
        
        FileInputStream fileInputStream = null;
        
        try {
            // Open the file and process its content
            fileInputStream = new FileInputStream(bugListFile);
            return processInputStream(fileInputStream, bugListFile.getAbsolutePath());
            
        } catch (Exception e) {
            throw new BugListParsingException("Cannot load buglist from " + bugListFile.getAbsolutePath(), e);
            
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    log.error("BugList file was not closed properly.", e);
                }
            }
        }
    }

    /**
     * Subclasses only parse; opening, closing and wrapping errors happen in loadBugs.
     */
    protected abstract List<Bug> processInputStream(FileInputStream fis, String filePath) throws Exception;
    
}
