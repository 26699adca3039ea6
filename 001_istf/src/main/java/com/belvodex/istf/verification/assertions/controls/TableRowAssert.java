/*
 * Asserts on a single table row, adding checks by column name and a bulk comparison of several
 * cells to the slice checks. hasCells resolves each key to a position in both the parent table's
 * header and the row's values, then compares the collected values with the expected map in one
 * step; the single-cell checks delegate to the inherited presence and value helpers.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.composite.table.NoRow;
import com.belvodex.istf.webdriver.controls.composite.table.Row;
import com.belvodex.istf.webdriver.controls.composite.table.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TableRowAssert extends TableSliceAssert<TableRowAssert, Row> {

	public TableRowAssert(Row actual) {
		this(actual, TableRowAssert.class);
	}

	protected TableRowAssert(Row actual, Class<?> selfType) {
		super(actual, selfType);
	}
	
	/**
	 * Only the listed columns are compared. Keys may be 1-based Integer positions or header names:
	 * with headers [Id, Name], the keys 2 and "Name" both read the second cell. Any other key
	 * type, an unknown name, or a position past the header or cell count throws an exception
	 * instead of failing the assertion.
	 */
	public TableRowAssert hasCells(Map<Object, String> expectedCellData) {
		List<String> headers = ((Table) actual.getParent()).getHeader().getValue();
		List<String> cells = actual.getValue();
		Map<Object, String> actualValues = new HashMap<>();
		for (Object columnKey : expectedCellData.keySet()) {
			Integer index;
			if (columnKey instanceof Integer) {
				// column numbers are 1-based
				index = (Integer) columnKey - 1;
			} else if (columnKey instanceof String) {
				index = headers.indexOf(columnKey);
			} else {
				index = -1;
			}
			if (index >= 0 && index < headers.size() && index < cells.size()) {
				actualValues.put(columnKey, cells.get(index));
			} else {
				throw new IstfException("Table does not have header or row cell with index " + index);
			}
		}
		if (!Objects.equals(expectedCellData, actualValues)) {
			failWithMessage("Expected row %1$s to contain the following values: <%2$s>. Actual values: <%3$s>", 
					actual, expectedCellData, actualValues);
		}
		return getSelf();
	}
	
	public TableRowAssert hasCell(String columnName) {
		return checkCell(actual.getCell(columnName), columnName);
	}

	public TableRowAssert hasCellWithValue(String columnName, String expectedValue) {
		return checkCellValue(actual.getCell(columnName), columnName, expectedValue);
	}
	
	public TableRowAssert exists() {
		if (actual instanceof NoRow) {
			failWithMessage("Row %s does not exist!", actual);
		}
		return getSelf();
	}
}
