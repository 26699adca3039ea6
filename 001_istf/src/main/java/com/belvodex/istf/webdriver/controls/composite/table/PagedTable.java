package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.data.TestData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Provides access to the whole table presented in several pages, including each row, cell and column.
 */
public interface PagedTable {

	Table getSelf();

	Pagination pagination();

	/**
	 * Returns total count of table rows on all of its pages
	 */
	default int getTotalRowsCount() {
		// Each stream element navigates to a page as a side effect, so the row count is read from
		// whichever page is currently shown.
		return pagination()
				.stream()
				.map(i -> getSelf().getRowsCount())
				.reduce(0, (a, b) -> a + b);
	}

	/**
	 * Returns value of the table on all pages.
	 */
	default List<TestData> getContinuousValue() {
		return pagination()
				.stream()
				.flatMap(i -> getSelf().getValue().stream())
				.collect(Collectors.toList());
	}

	/**
	 * {@link #getContinuousValue() Returns} values of the selected columns only.
	 * @param desiredColumns columns to select.
	 */
	default List<TestData> getContinuousPartialValue(List<String> desiredColumns) {
		return pagination()
				.stream()
				.flatMap(i -> getSelf().getPartialValue(desiredColumns).stream())
				.collect(Collectors.toList());
	}

	/**
	 * {@link #getContinuousValue() Returns} values of the selected columns only.
	 * @param desiredColumns columns to select.
	 */
	default List<TestData> getContinuousPartialValue(String... desiredColumns) {
		return getContinuousPartialValue(Arrays.asList(desiredColumns));
	}

	/**
	 * Attempts to return table value by pages, using page number {@link Pagination#stream() stream}.
	 * @return A map where each key is page number and corresponding value is value of the table on this page.
	 */
	default Map<Integer, List<TestData>> getPagedValue() {
		// Page numbers come from getCurrentPage, so two pages reporting the same number would make
		// toMap throw on the duplicate key.
		return pagination()
				.stream()
				.collect(Collectors.toMap(i -> i, i -> getSelf().getValue()));
	}

	/**
	 * Attempts to find table row by specified criteria using the supplier.
	 * Iterates over all pages returned by Pagination#stream
	 * Returns NoRow if row not found.
	 * @param rowSupplier functional interface which returns a row.
	 */
	default Row findRow(Supplier<Row> rowSupplier) {
		// findFirst stops the page stream early, so navigation stops on the page where the row was
		// found and the table stays there.
		// A NoRow is returned instead of null or an exception, so callers must check isPresent.
		return pagination()
				.stream()
				.map(i -> rowSupplier.get())
				.filter(r -> !(r instanceof NoRow))
				.findFirst()
				.orElse(new NoRow(getSelf(), "Cannot find row by provided criteria on all pages of the table"));
	}

	default Row findRow(String columnName, String cellValueInColumn) {
		return findRow(() -> getSelf().getRow(columnName, cellValueInColumn));
	}

	default Row findRowContains(String columnName, String cellValueInColumn) {
		return findRow(() -> getSelf().getRowContains(columnName, cellValueInColumn));
	}

	default Row findRow(int index, String cellValueInColumn) {
		return findRow(() -> getSelf().getRow(index, cellValueInColumn));
	}

	default Row findRowContains(int index, String cellValueInColumn) {
		return findRow(() -> getSelf().getRowContains(index, cellValueInColumn));
	}

	default Row findRow(Map<String, String> query) {
		return findRow(() -> getSelf().getRow(query));
	}

	default Row findRowContains(Map<String, String> query) {
		return findRow(() -> getSelf().getRowContains(query));
	}

	/**
	 * Navigation happens before the row lookup, and goToPage throws if the page link is absent.
	 */
	default Row getRow(int pageIndex, int rowIndex) {
		pagination().goToPage(pageIndex);
		return getSelf().getRow(rowIndex);
	}

	/**
	 * @param rowIndex The continuous row index, NOT on the current page (1-based)
	 */
	default Row getRowByContinuousIndex(int rowIndex) {
		if (rowIndex > 0) {
			// getPageSize returns -1 when there is no size selector, which makes this arithmetic
			// meaningless; paging by continuous index therefore needs a selector.
			int pageSize = pagination().getPageSize();
			// Example with page size 10: row 25 gives page (24 / 10) + 1 = 3 and on-page index 24
			// % 10 = 4, which is a 0-based position.
			int pageIndex = (rowIndex - 1) / pageSize + 1;
			int rowIndexOnPage = (rowIndex - 1) % pageSize + 1;
			return getRow(pageIndex, rowIndexOnPage);
		} else  {
			throw new IllegalArgumentException("Row index should be a 1-based positive integer");
		}
	}

}
