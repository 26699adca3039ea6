/*
 * Shared assertions for a table slice whose value is a list of cell strings. The slice is
 * parameterised by its own subtype, so chained calls keep returning the concrete assert. Public
 * checks by index and the row subclass's checks by name all go through the protected presence and
 * value helpers.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.webdriver.controls.composite.table.AbstractSlice;
import com.belvodex.istf.webdriver.controls.composite.table.Cell;

import java.util.List;
import java.util.Objects;

public class TableSliceAssert<S extends TableSliceAssert<S, E>, E extends AbstractSlice> extends AbstractBaseElementAssert<S, List<String>, E> {

	public TableSliceAssert(E actual) {
		this(actual, TableSliceAssert.class);
	}

	protected TableSliceAssert(E actual, Class<?> selfType) {
		super(actual, selfType);
	}

	/**
	 * True when every cell string is empty. A slice with no cells at all also counts as empty,
	 * while a cell holding only spaces does not.
	 */
	private boolean isSliceEmpty() {
		return actual.getValue().stream().allMatch(String::isEmpty);
	}

	public S isEmpty() {
		if (!isSliceEmpty()) {
			failWithMessage("Expected slice %1$s to be empty", actual);
		}
		return getSelf();
	}

	public S isNotEmpty() {
		if (isSliceEmpty()) {
			failWithMessage("Expected slice %1$s to be non-empty", actual);
		}
		return getSelf();
	}
	
	protected S checkCell(Cell cell, Object cellId) {
		if (!cell.isPresent()) {
			failWithMessage("Expected table to have row/column <%1$s>", cellId);
		}
		return getSelf();
	}

	protected S checkCellValue(Cell cell, Object cellId, String expectedValue) {
		// Presence is checked first, so a missing cell is reported as missing rather than as a
		// value mismatch.
		checkCell(cell, cellId);
		String actualValue = cell.getValue();
		if (!Objects.equals(expectedValue, actualValue)) {
			failWithMessage("Checked cell value in the row/column %1$s; expected: <%2$s>, actual: <%3$s>", cellId, expectedValue, actualValue);
		}
		return getSelf();
	}
	
	public S hasCell(int index) {
		return checkCell(actual.getCell(index), index);
	}

	public S hasCellWithValue(int index, String expectedValue) {
		return checkCellValue(actual.getCell(index), index, expectedValue);
	}
}
