/*
 * Checks the table control on table.html. It covers plain reading of the header, rows, columns,
 * footer and cells, and the paging, sorting and filtering that a subclass adds by implementing
 * PagedTable, SortableTable and FilterableTable. Pager tells Pagination where its links,
 * current-page marker and page-size selector are. OrdersTable supplies the header-cell elements
 * used to sort and filter. Each test reopens the page and builds a new OrdersTable, so sorting,
 * filtering or paging from one test does not carry over to the next.
 */
package com.belvodex.istf.webdriver.controls.composite;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.WebPages;
import com.belvodex.istf.webdriver.controls.AbstractClickableStringElement;
import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.Link;
import com.belvodex.istf.webdriver.controls.TextBox;
import com.belvodex.istf.webdriver.controls.composite.table.FilterableTable;
import com.belvodex.istf.webdriver.controls.composite.table.NoRow;
import com.belvodex.istf.webdriver.controls.composite.table.PagedTable;
import com.belvodex.istf.webdriver.controls.composite.table.Pagination;
import com.belvodex.istf.webdriver.controls.composite.table.Row;
import com.belvodex.istf.webdriver.controls.composite.table.SortableTable;
import com.belvodex.istf.webdriver.controls.composite.table.Table;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static com.belvodex.istf.verification.CustomAssertions.assertThat;
import static org.testng.Assert.*;

public class TablesTest {

    /**
     * The pager of the page, as a user describes it.
     */
    static class Pager extends Pagination {
        Pager() {
            super(By.id("paging"));
        }

        @Override
        protected By getFirstLinkLocator() {
            return By.id("first");
        }

        @Override
        protected By getPreviousLinkLocator() {
            return By.id("prev");
        }

        @Override
        protected By getNextLinkLocator() {
            return By.id("next");
        }

        @Override
        protected By getLastLinkLocator() {
            return By.id("last");
        }

        @Override
        protected ByT getNthLinkLocator() {
            // The %s slot takes a page number and matches the page link by its text.
            return ByT.xpath(".//a[@class='page' and .='%s']");
        }

        @Override
        protected By getCurrentPageLocator() {
            return By.className("current");
        }

        @Override
        protected Optional<By> getPageSizeSelectorLocator() {
            return Optional.of(By.id("page-size"));
        }
    }

    /**
     * The table of the page with its paging, sorting and filtering, as a user writes one.
     */
    static class OrdersTable extends Table implements PagedTable, SortableTable, FilterableTable {
        private final Pager pager = new Pager();

        OrdersTable() {
            super(By.id("orders"));
        }

        @Override
        public Table getSelf() {
            return this;
        }

        @Override
        public Pagination pagination() {
            return pager;
        }

        @Override
        public SortingOrder getSortingOrder(BaseElement<?, ?> cell) {
            String order = cell.getWebElement().getAttribute("class");
            // A header cell with no sorting link is NOT_SORTABLE. When the link exists, an empty
            // class means DEFAULT; otherwise the uppercased class names the order, so "desc" gives
            // DESC. Any other class text makes valueOf throw IllegalArgumentException.
            return getSortingElement(cell).isPresent() ? order.isEmpty() ? SortingOrder.DEFAULT : SortingOrder.valueOf(order.toUpperCase())
                    : SortingOrder.NOT_SORTABLE;
        }

        @Override
        public AbstractClickableStringElement getSortingElement(BaseElement<?, ?> cell) {
            // The sort link and the filter input are found relative to the header cell, through
            // "./a" and "./input".
            return new Link(cell, By.xpath("./a"));
        }

        @Override
        public AbstractEditableStringElement getFilterElement(BaseElement<?, ?> cell) {
            return new TextBox(cell, By.xpath("./input"));
        }
    }

    private OrdersTable table;

    @BeforeMethod
    public void openPage() {
        WebPages.open("table.html");
        table = new OrdersTable();
    }

    /**
     * Reduces rows to their Id values, so the row order after sorting and filtering can be
     * compared.
     */
    private static List<String> ids(List<TestData> rows) {
        return rows.stream().map(r -> r.getValue("Id")).collect(Collectors.toList());
    }

    @Test
    public void rowsColumnsHeaderFooterAndCells() {
        // An empty row is inserted at the top of the body. The count below must still be two, so a
        // row with no cells is not counted.
        BrowserController.get().executeScript("document.getElementById('rows').insertAdjacentHTML('afterbegin', '<tr></tr>')");
        assertEquals(table.getHeader().getValue(), List.of("Id", "Item", "Qty", "Note"));
        assertEquals(table.getRowsCount(), 2);
        assertEquals(table.getValue().get(1).getValue("Item"), "Ink");
        assertEquals(table.getRow("Item", "Pen").getCell("Qty").getValue(), "2");
        // getRowContains matches a cell that contains the text, so "In" finds Ink.
        assertEquals(table.getRowContains(Map.of("Item", "In")).getCell(1).getValue(), "2");
        assertEquals(table.getColumn("Qty").getValue(), List.of("2", "5"));
        assertEquals(table.getFooter().getCell(3).getValue(), "18");
        // getPartialValue keeps only the named column in each row's data.
        assertEquals(table.getPartialValue("Item").get(0).getKeys(), java.util.Set.of("Item"));
        // A row that is not found comes back as a NoRow object, not null, and reports itself
        // absent.
        Row missing = table.getRow("Item", "Glue");
        assertTrue(missing instanceof NoRow);
        assertFalse(missing.isPresent());
        assertThat(table).hasRows(2);
        // After applyConfiguration("grid"), the header must read the same, and the Note cell then
        // gives a hint value.
        table.applyConfiguration("grid");
        assertEquals(table.getHeader().getValue(), List.of("Id", "Item", "Qty", "Note"));
        assertEquals(table.getRow("Item", "Ink").getCell("Note").getHintValue(), "Note of Ink");
    }

    @Test
    public void pagedSortedAndFilteredThroughASubclass() {
        // The total count covers every page, five rows here. getContinuousValue walks through the
        // pages and returns all rows in order.
        assertEquals(table.getTotalRowsCount(), 5);
        assertEquals(ids(table.getContinuousValue()), List.of("1", "2", "3", "4", "5"));
        // findRow searches across pages and leaves the pager on the page where Eraser was found,
        // page 3.
        assertEquals(table.findRow("Item", "Eraser").getCell("Qty").getValue(), "3");
        assertEquals(table.pagination().getCurrentPage(), 3);
        assertEquals(table.getRowByContinuousIndex(4).getCell("Item").getValue(), "Pencil");

        // Passing false sorts descending: Item then reads DESC and sortedBy names it. Qty has no
        // sort link, so it is NOT_SORTABLE.
        table.sortBy("Item", false);
        assertEquals(table.getSortingOrder("Item"), SortableTable.SortingOrder.DESC);
        assertEquals(table.sortedBy(), Optional.of("Item"));
        assertEquals(table.getSortingOrder("Qty"), SortableTable.SortingOrder.NOT_SORTABLE);
        table.pagination().goToFirstPage();
        // The first page holds Ids 4 and 1, so the page size at this point is two rows.
        assertEquals(ids(table.getValue()), List.of("4", "1"));

        // Filtering by "Pen" keeps Ids 4 and 1 in descending order. Resetting the filters brings
        // all five rows back, still sorted.
        table.filterBy("Item", "Pen");
        assertEquals(ids(table.getContinuousValue()), List.of("4", "1"));
        table.resetFilters();
        assertEquals(ids(table.getContinuousValue()), List.of("4", "1", "3", "2", "5"));
        // With a page size of 5, every row fits on one page.
        table.pagination().setPageSize(5);
        assertEquals(table.getRowsCount(), 5);
        table.sortBy("Item", true);
        assertEquals(table.getSortingOrder("Item"), SortableTable.SortingOrder.ASC);
    }

    @Test
    public void aShownPageLinkThatCannotBeClickedFails() {
        // A fixed overlay covers the whole viewport and blocks clicks, so going to the next page
        // must fail with IstfException.
        BrowserController.get().executeScript("document.body.insertAdjacentHTML('beforeend', "
                + "\"<div style='position: fixed; top: 0; left: 0; width: 100%; height: 100%'></div>\")");
        assertThrows(IstfException.class, () -> table.pagination().goToNextPage());
    }
}
