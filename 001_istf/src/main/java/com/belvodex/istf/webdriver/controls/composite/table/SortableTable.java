package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.webdriver.controls.AbstractClickableStringElement;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.Optional;

/**
 * A table whose columns can be sorted by clicking sorting elements in its header cells,
 * see: {@link SortableTable#getSortingOrder(BaseElement)}.
 */

public interface SortableTable {
	
	public enum SortingOrder {
		DEFAULT,
		ASC,
		DESC,
		NOT_SORTABLE
	}
	
	Table getSelf();
	
	/**
	 * Returns {@code SortingOrder} associated with the specified {@code BaseElement} containing header cell.
	 * @param cell BaseElement containing header cell.
	 */
	SortingOrder getSortingOrder(BaseElement<?, ?> cell);
	
	/**
	 * Returns element descendant that is used to switch sorting in this table.
	 * @param cell BaseElement containing header cell.
	 */
	AbstractClickableStringElement getSortingElement(BaseElement<?, ?> cell);
	
	
	/**
	 * Returns {@code SortingOrder} of header column with specified name.
	 */
	default SortingOrder getSortingOrder(String columnName) {
		return getSortingOrder(getSelf().getHeader().getCell(columnName));
	}
	
	/**
	 * Returns {@code SortingOrder} of header column with specified index.
	 */
	default SortingOrder getSortingOrder(int columnIndex) {
		return getSortingOrder(getSelf().getHeader().getCell(columnIndex));
	}
	
	default boolean isSorted() {
		return sortedBy().isPresent();
	}
	
	default Optional<String> sortedBy() {
		return getSelf().getHeader().getCells()
				.filter(h -> {
					SortingOrder so = getSortingOrder(h);
					// Only ASC or DESC count as sorted; the first such header's text is returned.
					return so == SortingOrder.ASC || so == SortingOrder.DESC;
				})
				.findFirst()
				.map(BaseElement::getValue);
	}
	
	default void sortBy(String columnName, boolean isAscending) {
		sortBy(getSelf().getHeader().getColumnIndex(columnName), isAscending);
	}
	
	default void sortBy(int columnIndex, boolean isAscending) {
		final AbstractClickableStringElement link = getSortingElement(getSelf().getHeader().getCell(columnIndex));
		// A missing or disabled sorting link fails before the current order is read.
		if (link.isPresent() && link.isEnabled()) {
			SortingOrder actualOrder = getSortingOrder(columnIndex);
			int steps = 0;
			// Clicks assume the cycle DEFAULT, then ASC, then DESC, then DEFAULT: from DEFAULT,
			// descending takes two clicks and ascending takes one; from DESC, ascending takes two.
			switch (actualOrder) {
				case DEFAULT -> steps = isAscending ? 1 : 2;
				case ASC -> steps = isAscending ? 0 : 1;
				case DESC -> steps = isAscending ? 2 : 0;
				// The column's order is checked on the header only after the link has been found.
				case NOT_SORTABLE -> 
						throw new IllegalArgumentException("Column with index " + columnIndex + " is not sortable");
			}
			while (steps > 0) {
				link.click();
				steps--;
			}
		} else {
			throw new IllegalArgumentException(
					"Could not find sorting link in the column with index " + columnIndex);
		}
	}
	
}
