/*
 * Static entry point for known-bug lookup. On class load it applies configuration to its fields,
 * then picks a bug list reader, either from a configured class name or from the extension of the
 * test.buglist file, loads the bugs and builds a matcher. getBugs drops blank error messages and
 * asks the matcher which bugs fit a test method. If a configured reader class can't be created,
 * class initialisation fails. A bad matcher class is only logged, and the default matcher is used
 * instead.
 */
package com.belvodex.istf.utils.buglist;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "PMD.MoreThanOneLogger", "PMD.UseUtilityClass" })
public final class BugList {

    private static final Logger log = LoggerFactory.getLogger(BugList.class);
    
    // Set once during static initialisation and never null afterwards; getBugs calls it without a
    // check.
    private static BugMatcher matcher = null;
    
    // Fully qualified name of a BugListReader with a public no-argument constructor; blank means
    // choosing by file extension.
    @ClassConfigurator.Configurable
    private static String readerClass = "";
    
    // Fully qualified name of a BugMatcher that has a public constructor taking a List of bugs;
    // blank means DefaultBugMatcher.
    @ClassConfigurator.Configurable
    private static String matcherClass = "";
    
    static {
        // Apply the configuration to the fields of this class
        ClassConfigurator configurator = new ClassConfigurator(BugList.class);
        // Must run before initialize so readerClass and matcherClass hold configured values rather
        // than their blank defaults.
        configurator.applyConfiguration();
        
        // Initialize the bug list
        initialize();
    }
    
    private BugList() { }
    
    @SuppressWarnings({ "unchecked", "PMD.GUARDLOGSTATEMENT" })
    private static void initialize() {
        // Find buglist file
        File bugListFile = new File(FilenameUtils.separatorsToSystem(PropertyProvider.getProperty("test.buglist")));
        
        // Instantiate the buglist reader based on file type
        BugListReader reader = null;
        if (StringUtils.isBlank(readerClass)) {
            // Get the file extension and determine the reader dynamically
            switch(FilenameUtils.getExtension(bugListFile.getName()).toLowerCase()) {
                case "yaml":
                case "yml":
                    reader = new YAMLBugListReader();
                    break;
                case "json":
                    reader = new JSONBugListReader();
                    break;
                case "csv":
                    reader = new CSVBugListReader();
                    break;
                default:
                    log.warn("No suitable buglist reader found. Known bugs will not be reported.");
                    break;
            }
        } else {
            try {
                Class<? extends BugListReader> clazz = (Class<? extends BugListReader>) Class.forName(readerClass);
                // Class.newInstance uses the no-argument constructor.
                reader = clazz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                // Thrown during static initialisation, so BugList fails to load and any later use
                // raises an error.
                throw new RuntimeException("Cannot instantiate bug reader class " + readerClass, e);
            }
        }
        
        // If reader has been set, load the buglist, otherwise use empty buglist
        List<? extends Bug> bugs = (reader == null) ? new ArrayList<Bug>() : reader.loadBugs(bugListFile);
        initializeMatcher(bugs);
    }
    
    @SuppressWarnings({ "unchecked", "PMD.GUARDLOGSTATEMENT" })
    private static void initializeMatcher(List<? extends Bug> bugs) {
        
        if (!StringUtils.isBlank(matcherClass)) {
        
            try {
                Class<? extends BugMatcher> clazz = (Class<? extends BugMatcher>) Class.forName(matcherClass);
                // The matcher receives the loaded bug list through its List constructor.
                matcher = clazz.getConstructor(List.class).newInstance(bugs);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                log.error("Cannot instantiate bug matcher class " + matcherClass + ". Default bug matcher will be used.", e);
            }
            
        }
        
        // This also covers a configured matcher that failed to instantiate above.
        if (matcher == null) {
            matcher = new DefaultBugMatcher(bugs);
        }
        
    }
    
    // For example, getBugs("login", "timeout", " ") passes {"timeout"}; if no message is left, the
    // default matcher finds no bugs.
    public static Set<Bug> getBugs(String testMethodName, String... errorMessages) {
        // Remove blank error messages
        Set<String> filteredErrorMessages = Arrays.asList(errorMessages).stream().filter(em -> !StringUtils.isBlank(em)).collect(Collectors.toSet());        
        // Match and return result
        return matcher.getBugs(testMethodName, filteredErrorMessages);
    }
    
}
