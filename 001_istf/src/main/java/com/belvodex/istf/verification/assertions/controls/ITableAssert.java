/*
 * Table checks: row and column counts, rows found by an exact or a "contains" filter on column
 * values, and values compared row by row over an index range. Each check asks the table afresh
 * through its Table methods and fails through failWithMessage, which ends the check at the first
 * failure.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.verification.assertions.IAbstractAssert;
import com.belvodex.istf.webdriver.controls.composite.table.Row;
import com.belvodex.istf.webdriver.controls.composite.table.Table;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

import org.assertj.core.api.AbstractAssert;

/**
 * Table assertions.
 */
public interface ITableAssert<S extends AbstractAssert<S, E>, E extends Table> extends IAbstractAssert<S, E> {

    /**
     * Compares getRowsCount with the expected count exactly.
     */
    default S hasRows(int expectedCount) {
        int actualCount = getActual().getRowsCount();
        if (actualCount != expectedCount) {
            failWithMessage("Checked the number of rows in table %1$s; expected %2$s, actual %3$s", getActual(), expectedCount, actualCount);
        }
        return getSelf();
    }

    /**
     * The matching itself is left to Table.getRows; the check passes only if at least one row is
     * returned.
     */
    default S hasMatchingRows(Map<String, String> filter) {
        if (getActual().getRows(filter).isEmpty()) {
            failWithMessage("Checked that table %1$s has at least one row that satisfies filter %2$s, found none", getActual(), filter);
        }
        return getSelf();
    }

    /**
     * The number of rows that getRows returns must equal expectedCount exactly, so 0 asserts that
     * no row matches.
     */
    default S hasMatchingRows(int expectedCount, Map<String, String> filter) {
        int actualCount = getActual().getRows(filter).size();
        if (actualCount != expectedCount) {
            failWithMessage("Checked the number of rows in table %1$s that satisfy filter %2$s; expected: %3$s, actual: %4$s",
                    getActual(), filter, expectedCount, actualCount);
        }
        return getSelf();
    }

    /**
     * Builds a filter of one column for hasMatchingRows(Map).
     */
    default S hasMatchingRows(String columnName, String cellValueInColumn) {
        return hasMatchingRows(ImmutableMap.of(columnName, cellValueInColumn));
    }

    /**
     * Same as hasMatchingRows, but rows come from Table.getRowsThatContain.
     */
    default S hasRowsThatContain(Map<String, String> filter) {
        if (getActual().getRowsThatContain(filter).isEmpty()) {
            failWithMessage("Checked that table %1$s has at least one row that satisfies filter %2$s using 'contains' logic, found none", getActual(), filter);
        }
        return getSelf();
    }

    /**
     * Exact count of rows from getRowsThatContain.
     */
    default S hasRowsThatContain(int expectedCount, Map<String, String> filter) {
        int actualCount = getActual().getRowsThatContain(filter).size();
        if (actualCount != expectedCount) {
            failWithMessage("Checked the number of rows in table %1$s that satisfy filter %2$s using 'contains' logic; expected: %3$s, actual: %4$s",
                    getActual(), filter, expectedCount, actualCount);
        }
        return getSelf();
    }

    /**
     * A filter of one column for the "contains" form.
     */
    default S hasRowsThatContain(String columnName, String cellValueInColumn) {
        return hasRowsThatContain(ImmutableMap.of(columnName, cellValueInColumn));
    }

    /**
     * Compares getColumnsCount with the expected count exactly.
     */
    default S hasColumns(int expectedCount) {
        int actualCount = getActual().getColumnsCount();
        if (actualCount != expectedCount) {
            failWithMessage("Checked the number of columns in table %1$s; expected: %2$s, actual: %3$s", getActual(), expectedCount, actualCount);
        }
        return getSelf();
    }

    /**
     * Same as hasRows(0).
     */
    default S hasNoRows() {
        return hasRows(0);
    }

    /**
     * Fails when getRowsCount is below 1.
     */
    default S hasSomeRows() {
        if (getActual().getRowsCount() < 1) {
            failWithMessage("Expected table %1$s to have at least one row", getActual());
        }
        return getSelf();
    }

    /**
     * The range is inclusive: 2..4 checks rows 2, 3 and 4. An absent row fails. For a present row,
     * only the columns named in expectedValues are read and compared. The first failure ends the
     * loop.
     */
    default S containsMatchingRows(int startRowIndex, int endRowIndex, Map<String, String> expectedValues) {
        if (startRowIndex <= endRowIndex) {
            for (int i = startRowIndex; i <= endRowIndex; ++i) {
                Row row = getActual().getRow(i);
                if (row.isPresent()) {
                    Map<String, String> actualValues = row.getPartialValue(new ArrayList<>(expectedValues.keySet()));
                    MapDifference<String, String> diff = Maps.difference(expectedValues, actualValues);
                    if (!diff.areEqual()) {
                        failWithMessage("Checked value in row %1$s: <%2$s>", i, diff);
                    }
                } else {
                    failWithMessage("Row with index %1$s was not found", i);
                }
            }
            return getSelf();
        } else {
            // A start after the end is a misuse, so it throws IllegalArgumentException instead of
            // an assertion error.
            throw new IllegalArgumentException(String.format("Start row index %1$s should be less or equal to end row index %2$s", startRowIndex, endRowIndex));
        }
    }

    /**
     * A range with one row, the same index at both ends.
     */
    default S containsMatchingRow(int rowIndex, Map<String, String> expectedValues) {
        return containsMatchingRows(rowIndex, rowIndex, expectedValues);
    }

}
