/*
 * Adds column filtering to a table; implementers supply the table and the editable filter control
 * for a header cell. Filtering types text into that control, with the column chosen by header name
 * or 1-based index. Resetting clears every filter that is present and enabled.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.Map;

public interface FilterableTable {

    Table getSelf();

    AbstractEditableStringElement getFilterElement(BaseElement<?, ?> cell);

    default void filterBy(String columnName, String filterString) {
        try {
            // Any failure, such as an unknown column, is wrapped with the column name.
            getFilterElement(getSelf().getHeader().getCell(columnName)).setValue(filterString);
        } catch (Exception e) {
            throw new IstfException("Failed to filter the table by column " + columnName, e);
        }
    }

    default void filterBy(int columnIndex, String filterString) {
        try {
            getFilterElement(getSelf().getHeader().getCell(columnIndex)).setValue(filterString);
        } catch (Exception e) {
            throw new IstfException("Failed to filter the table by column " + columnIndex, e);
        }
    }

    default void filterBy(Map<String, String> query) {
        for (Map.Entry<String, String> entry : query.entrySet()) {
            try {
                // Integer keys are treated as 1-based column positions, so "2" filters the second
                // column while "Name" goes by header text. Entries are applied in the map's
                // iteration order.
                filterBy(Integer.parseInt(entry.getKey()), entry.getValue());
            } catch (NumberFormatException e) {
                filterBy(entry.getKey(), entry.getValue());
            }
        }
    }

    default void resetFilters() {
        getSelf().getHeader().getCells().forEach(e -> {
            AbstractEditableStringElement fe = getFilterElement(e);
            // Missing or disabled filters are skipped. After each clear, the page update is
            // awaited before the next column.
            if (fe.isPresent() && fe.isEnabled()) {
                fe.clear();
                fe.waitForPageUpdate();
            }
        });
    }

}
