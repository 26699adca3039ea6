/*
 * Checks bug lookup by test name and failure messages, through BugList's configured list and
 * through the JSON and CSV readers with DefaultBugMatcher. A bug is returned only when the test
 * name matches and each of its patterns matches one of the messages.
 */
package com.belvodex.istf.utils.buglist;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class BugListTest {

    /**
     * Compares results by id, so set order and Bug equality do not matter.
     */
    private static Set<String> ids(Set<Bug> bugs) {
        return bugs.stream().map(Bug::getId).collect(Collectors.toSet());
    }

    @Test
    public void bugsOfTheConfiguredListMatchTestAndMessages() {
        // The pattern is found inside the longer message, and the blank extra message does not
        // stop the match.
        Set<Bug> bugs = BugList.getBugs("LoginTest.validUser", "HTTP status 500 returned", " ");
        assertEquals(ids(bugs), Set.of("BUG-1"));
        assertEquals(bugs.iterator().next().getFailureReason(), "PROD");
        // A different status or a different test name matches nothing.
        assertTrue(BugList.getBugs("LoginTest.validUser", "status 404").isEmpty());
        assertTrue(BugList.getBugs("OtherTest.validUser", "status 500").isEmpty());
    }

    @Test
    public void everyPatternOfAFailureMustBeMatched() {
        // "timeout" alone does not meet both patterns of this bug; both messages together do.
        assertTrue(BugList.getBugs("CartTest.add", "timeout").isEmpty());
        assertEquals(ids(BugList.getBugs("CartTest.add", "timeout after 5s", "button not found: Add")), Set.of("BUG-1"));
        // With no messages there is nothing to match.
        assertTrue(BugList.getBugs("CartTest.add").isEmpty());
    }

    @Test
    public void jsonAndCsvListsAreRead() {
        List<Bug> json = new JSONBugListReader().loadBugs(new File("src/test/resources/buglist/bugs.json"));
        assertEquals(ids(new DefaultBugMatcher(json).getBugs("CartTest.sum", Set.of("wrong total"))), Set.of("BUG-2"));

        List<Bug> csv = new CSVBugListReader().loadBugs(new File("src/test/resources/buglist/bugs.csv"));
        assertEquals(csv.size(), 1);
        DefaultBugMatcher matcher = new DefaultBugMatcher(csv);
        assertEquals(ids(matcher.getBugs("SearchTest.find", Set.of("timed out", "spinner shown"))), Set.of("BUG-3"));
        // The CSV bug needs both messages, so one alone gives no bug.
        assertTrue(matcher.getBugs("SearchTest.find", Set.of("timed out")).isEmpty());
        // A missing file ends in BugListParsingException.
        assertThrows(BugListParsingException.class, () -> new CSVBugListReader().loadBugs(new File("missing.csv")));
    }
}
