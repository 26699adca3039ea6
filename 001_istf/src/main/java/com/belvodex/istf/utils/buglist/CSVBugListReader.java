/*
 * Reads a CSV bug list whose first row names the columns, so the columns may appear in any order.
 * Each later row adds one failure mapping to a bug. The mapping pairs one test with the failure
 * message and an optional UI error. Rows whose id, summary and reason all match share one bug,
 * which is created the first time it is seen.
 */
package com.belvodex.istf.utils.buglist;

import com.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CSVBugListReader extends DefaultBugListReader {

    private static enum Headers {
        /**
         * Each label must equal the header cell text exactly, since lookup uses case-sensitive
         * equality.
         */
        BUG_ID("BugID"), SUMMARY("Summary"), TEST_METHOD("TestMethod"), FAILURE_MESSAGE("FailureMessage"), FAILURE_REASON("FailureReason"), UI_ERROR("UIError");

        private String label;

        private Headers(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Holds the column index for each header, or -1 when that header is absent; all entries are
     * rewritten for every file read.
     */
    private EnumMap<Headers, Integer> headerMap = new EnumMap<>(Headers.class);

    @Override
    protected List<Bug> processInputStream(FileInputStream fis, String filePath) throws Exception {
        List<DefaultBug> bugs = new ArrayList<>();

        try (CSVReader reader = new CSVReader(new InputStreamReader(fis))) {
            // First read all headers
            String[] nextLine = reader.readNext();
            // A file with no rows, not even a header, yields an empty list.
            if (nextLine == null) {
                return new ArrayList<>();
            }
            // For a duplicated header name, indexOf takes the first matching column.
            initHeaderMap(nextLine);

            // Read bug info
            while ((nextLine = reader.readNext()) != null) {
                // Read lines
                String id = extract(Headers.BUG_ID, nextLine, true);
                String summary = extract(Headers.SUMMARY, nextLine, true);
                String test = extract(Headers.TEST_METHOD, nextLine, true);
                String message = extract(Headers.FAILURE_MESSAGE, nextLine, true);
                String reason = extract(Headers.FAILURE_REASON, nextLine, true);
                // The UI error column is optional: a missing column gives null and a blank cell is
                // skipped below.
                String uiError = extract(Headers.UI_ERROR, nextLine, false);

                // Create message list
                Set<String> messages = new HashSet<>();
                // The failure message is always included; the UI error joins it only when
                // non-blank.
                messages.add(message);
                if (!StringUtils.isBlank(uiError)) {
                    messages.add(uiError);
                }

                // Find bug
                DefaultBug bug = findBug(bugs, id, summary, reason);
                bug.addFailure(test, messages);
            }
        }
        return new ArrayList<>(bugs);
    }

    private void initHeaderMap(String[] hs) {
        List<String> headers = Arrays.asList(hs);
        for (Headers h : Headers.values()) {
            headerMap.put(h, headers.indexOf(h.getLabel()));
        }
    }

    private String extract(Headers h, String[] line, boolean isRequired) {
        String value = null;
        Integer index = headerMap.get(h);
        // A missing column (-1) or a row shorter than the index leaves value null, which fails for
        // required fields.
        if (index >= 0 && index < line.length) {
            value = line[index];
        }
        if (isRequired && StringUtils.isBlank(value)) {
            // Any required field that is missing or blank aborts the whole file; the base loader
            // wraps the error with the file path.
            throw new BugListParsingException("Field " + h.getLabel() + " in the line " + Arrays.asList(line) + " is empty!");
        }
        return value;
    }

    private DefaultBug findBug(List<DefaultBug> bugs, String id, String summary, String reason) {
        for (DefaultBug bug : bugs) {
            // Linear search: rows with the same id but a different summary or reason become
            // separate bug objects.
            if (id.equals(bug.getId()) && summary.equals(bug.getSummary()) && reason.equals(bug.getFailureReason())) {
                return bug;
            }
        }
        // Bug not found, create it
        DefaultBug bug = new DefaultBug(id, summary, reason);
        bugs.add(bug);
        return bug;
    }

}
