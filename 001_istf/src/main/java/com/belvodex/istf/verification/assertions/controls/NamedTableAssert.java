/*
 * Collects expected column values keyed by enum constants, then runs the table row checks against
 * that map.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.utils.datetime.DateTimeUtils;
import com.belvodex.istf.webdriver.controls.Named;
import com.belvodex.istf.webdriver.controls.composite.table.NamedTable;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named table assertions.
 */
public class NamedTableAssert<E extends Enum<E> & Named> extends AbstractBaseElementAssert<NamedTableAssert<E>, List<TestData>, NamedTable<E>>
        implements ITableAssert<NamedTableAssert<E>, NamedTable<E>> {

    /**
     * Grows with each with call and is never cleared; a repeated key replaces its value, so later
     * checks on this assert include all earlier entries.
     */
    private Map<String, String> expectedValues = new HashMap<>();

    public NamedTableAssert(NamedTable<E> actual) {
        super(actual, NamedTableAssert.class);
    }

    /**
     * A LocalDate is formatted with DateTimeUtils.MM_DD_YYYY; any other value uses toString, so a
     * null value throws NullPointerException. The key is the constant's getName.
     */
    private void putValue(E key, Object value) {
        String strValue;
        if (value instanceof LocalDate) {
            strValue = DateTimeUtils.MM_DD_YYYY.format((LocalDate) value);
        } else {
            strValue = value.toString();
        }
        expectedValues.put(key.getName(), strValue);
    }

    public NamedTableAssert<E> with(E key, Object value) {
        putValue(key, value);
        return this;
    }

    /**
     * Compares the row at rowIndex with the collected values.
     */
    public NamedTableAssert<E> containsMatchingRow(int rowIndex) {
        containsMatchingRow(rowIndex, expectedValues);
        return this;
    }

    /**
     * Compares each row from startRowIndex to endRowIndex, inclusive, with the collected values.
     */
    public NamedTableAssert<E> containsMatchingRows(int startRowIndex, int endRowIndex) {
        containsMatchingRows(startRowIndex, endRowIndex, expectedValues);
        return this;
    }

    /**
     * Passes if any row matches all the collected values.
     */
    public NamedTableAssert<E> hasMatchingRows() {
        hasMatchingRows(expectedValues);
        return this;
    }

    public NamedTableAssert<E> hasMatchingRows(int expectedCount) {
        hasMatchingRows(expectedCount, expectedValues);
        return this;
    }

}
