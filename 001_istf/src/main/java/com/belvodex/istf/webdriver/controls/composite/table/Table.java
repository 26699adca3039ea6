/*
 * Wraps an HTML table as a read-only control whose value is a list of TestData maps, one per
 * non-empty body row, keyed by header cell text, or by 1-based column numbers when there is no
 * header. Header, Row and Column objects are built on request from XPath templates relative to the
 * table element. The instance templates start from static defaults that the static block
 * configures at class load. applyConfiguration records the configuration name and which child
 * classes define it, so it must be called before children are requested for them to inherit it.
 * Query lookups join one cell predicate per column/value pair into a single row XPath.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.ClassConfigurator.Configurable;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.LocatorHelpers;
import com.belvodex.istf.webdriver.controls.NormalizeValueHelpers;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Quotes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type arguments match setRawValue(Void), which always throws, and getRawValue, which returns
 * one TestData per row.
 */
public class Table extends BaseElement<Void, List<TestData>> implements HasConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(Table.class);

    /**
     * Configurator of this table instance.
     */
    private ClassConfigurator config;

    /**
     * Name of the configuration applied to this table. It is also applied to {@link Header}, {@link Row} and {@link Column}
     * instances returned by this table when their classes have such configuration.
     */
    private String appliedConfiguration;

    /**
     * Templates used to locate cells by index
     */
    @Configurable
    private static String cellByIndexHasValueDefault = "td[position()=%1$s and (normalize-space(.)=%2$s or normalize-space(*/.)=%2$s)]";
    /**
     * %1$s is the 1-based column position and %2$s an already quoted XPath literal; this variant
     * matches a value contained in the cell's text or a child's text, instead of equal after
     * whitespace normalization.
     */
    @Configurable
    private static String cellByIndexContainsValueDefault = "td[position()=%1$s and (contains(., %2$s) or contains(*/., %2$s))]";

    /**
     * Template used to locate specific row by specific option
     */
    @Configurable
    private static String rowThatDefault = "/tbody/tr[%s]";

    /**
     * Template used to locate specific column by specific option
     */
    @Configurable
    private static String columnByIndexDefault = "/tbody[1]/tr/td[%s]";

    /**
     * Option used to locate not empty row.
     * Cells with class 'hidden' or 'invisible' and cells hidden by style are ignored.
     */
    @Configurable
    private static String isNotEmptyDefault = "not(.='') and td[not(@class='hidden' or @class='invisible') and not(" + LocatorHelpers.STYLE_DISPLAY_NONE + ")]";

    /**
     * Null means blank header cells keep their blank key in getRawValue, so several blank headers
     * collapse into one map entry, the last one winning.
     */
    @Configurable
    private static String emptyColumnNameFormatDefault = null;

    /**
     * Template which used by {@link #getRow(Map, String)} and {@link #getRows(Map, String)} to build proper XPath.
     * Meaning of format arguments:<br/>
     * <ol start="0">
     *     <li>Column index</li>
     *     <li>Cell value</li>
     * </ol>
     */
    @Configurable
    private String cellByIndexHasValueTemplate = cellByIndexHasValueDefault;
    /**
     * Used by getRowContains and getRowsThatContain, with the same two format arguments as
     * cellByIndexHasValueTemplate.
     */
    @Configurable
    private String cellByIndexContainsValueTemplate = cellByIndexContainsValueDefault;

    /**
     * Template which used by {@link #getRow(int)}. Meaning of the single format argument:<br/>
     * <ol start="0">
     *     <li>Row index</li>
     * </ol>
     */
    @Configurable
    private String rowThatTemplate = rowThatDefault;

    /**
     * Templates which used by {@link #getColumn(int)}. Meaning of the single format argument:<br/>
     * <ol start="0">
     *     <li>Column index</li>
     * </ol>
     */
    @Configurable
    private String columnByIndexTemplate = columnByIndexDefault;

    /**
     * Option used to locate not empty row.
     *
     * @see #isNotEmptyDefault
     */
    @Configurable
    private String isNotEmptyOption = isNotEmptyDefault;

    /**
     * Relative path to the table head
     */
    @Configurable
    private String headerLocator = "/thead";

    /**
     * Relative path to the table foot
     */
    @Configurable
    private String footerLocator = "/tfoot";


    /**
     * Formatted with the 0-based column index j when a header cell is blank; e.g. "col%d" turns a
     * blank third header into "col2". Ignored when blank.
     */
    @Configurable
    private String emptyColumnNameFormat = emptyColumnNameFormatDefault;



    /**
     * Classes among {@link Header}, {@link Row} and {@link Column} which have the applied configuration,
     * so it is applied to their instances too. Filled by {@link #applyConfiguration(String)}.
     */
    private Set<Class<?>> applyToChildren = new HashSet<>();

    static {
        // Runs once at class load, before any constructor copies the static defaults into instance
        // fields.
        ClassConfigurator configurator = new ClassConfigurator(Table.class);
        configurator.applyConfiguration();
    }
    public Table(By locator) {
        this(null, locator);
    }

    public Table(By locator, Waiter waiter) {
        this(null, locator, waiter);
    }

    public Table(BaseElement<?, ?> parent, By locator) {
        // Falls back to Waiters.DEFAULT when no waiter is given.
        this(parent, locator, Waiters.DEFAULT);
    }

    public Table(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
        // applyConfiguration delegates to this instance-bound configurator and casts its return
        // value to Table.
        config = new ClassConfigurator(this);
    }

    @Override
    public Table applyConfiguration(String configurationName) {
        super.applyConfiguration(configurationName);
        // Cleared first so child classes matched by an earlier configuration do not carry over; a
        // null name leaves the set empty and children get no configuration.
        applyToChildren.clear();
        if (configurationName != null) {
            for (Class<?> cls : new Class<?>[] { Header.class, Row.class, Column.class })
                if (new ClassConfigurator(cls).isConfigurationExist(configurationName, true)) {
                    applyToChildren.add(cls);
                }
        }
        // Stored after the checks so configureRow, getHeader and getColumn can pass the same name
        // to new children.
        appliedConfiguration = configurationName;
        return (Table) config.applyConfiguration(configurationName);
    }



    @Override
    public TestData.Type testDataType() {
        return TestData.Type.LIST_TESTDATA;
    }

    @Override
    protected List<TestData> normalize(Object rawValue) {
        return NormalizeValueHelpers.testDataListValue(rawValue);
    }

    @Override
    protected void setRawValue(Void value) {
        // Tables are read-only; the value can only be read through getRawValue.
        throw new UnsupportedOperationException("Setting value of a table is not supported!");
    }

    /**
     * Empty override: no visibility precondition is enforced for the table.
     */
    @Override
    protected void ensureVisible() {
    }

    /**
     * Only non-empty rows from getRows are used, in table order, each reduced to the requested
     * columns and wrapped in its own SimpleDataProvider.
     */
    public List<TestData> getPartialValue(List<String> desiredColumns) {
        return getRows().stream()
                .map(r -> new SimpleDataProvider(r.getPartialValue(desiredColumns)))
                .collect(Collectors.toList());
    }

    /*
     * Varargs form of {@link #getPartialValue(List)}
     */
    public List<TestData> getPartialValue(String... desiredColumns) {
        return getPartialValue(Arrays.asList(desiredColumns));
    }

    @Override
    protected List<TestData> getRawValue() {
        // Column names come from the header if present; otherwise from the first row's cell count,
        // e.g. 3 cells give "1","2","3"; with neither, the result is an empty list.
        Header hdr = getHeader();
        List<Row> rows = getRows();
        List<String> columnNames;
        if (hdr.isPresent()) {
            columnNames = hdr.getValue();
        } else if (rows.isEmpty()) {
            columnNames = new ArrayList<>();
        } else {
            columnNames = IntStream.rangeClosed(1, rows.get(0).getCellsCount()).boxed()
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }

        List<TestData> data = new ArrayList<>();
        int size = columnNames.size();
        for (int i = 0; i < rows.size(); i++) {
            List<String> rowValues = rows.get(i).getValue();
            Map<String, Object> rawData = new LinkedHashMap<>();
            // Every row must have exactly as many cells as there are names; e.g. a 4-cell header
            // and a 3-cell second row throw for row #2.
            if (rowValues.size() != size) {
                throw new IstfException("Number of cells in row #" + (i + 1) + " is not equal to header size = " + size);
            }
            for (int j = 0; j < size; ++j) {
                String key = columnNames.get(j);
                // A blank header cell is renamed only when emptyColumnNameFormat is set.
                if (StringUtils.isBlank(key) && !StringUtils.isBlank(emptyColumnNameFormat)) {
                    key = String.format(emptyColumnNameFormat, j);
                }
                // LinkedHashMap keeps column order; a repeated column name overwrites the earlier
                // cell.
                rawData.put(key, rowValues.get(j));
            }
            data.add(new SimpleDataProvider(rawData));
        }
        return data;
    }

    @Override
    public void fill(TestData td) {
        // Throws only when the test data has an entry under this table's name; otherwise fill does
        // nothing.
        if (td.containsKey(name)) {
            throw new UnsupportedOperationException("Filling of a table is not supported!");
        }
    }

    /**
     * Empty override: the table is never checked for interactivity.
     */
    @Override
    protected void ensureInteractive() {
    }

    /**
     * Shared by every Row-producing method, including NoRow placeholders, so all rows get the
     * configuration only when the Row class defines it.
     */
    private Row configureRow(Row rw) {
        if (applyToChildren.contains(Row.class)) {
            rw.applyConfiguration(appliedConfiguration);
        }
        return rw;
    }

    public Header getHeader() {
        // With the default headerLocator this resolves to "./thead" under the table element.
        Header hdr = new Header(this, By.xpath("."  + headerLocator));
        if (applyToChildren.contains(Header.class)) {
            hdr.applyConfiguration(appliedConfiguration);
        }
        return hdr;
    }

    public Row getFooter() {
        // The footer is returned as a Row located at "./tfoot/tr" with the default footerLocator.
        return configureRow(new Row(this, ByT.xpath(".%s/tr").format(footerLocator)));
    }

    public Column getColumn(String columnName) {
        return getColumn(getHeader().getColumnIndex(columnName));
    }

    public Column getColumn(int columnIndex) {
        // E.g. index 2 gives "./tbody[1]/tr/td[2]", the second cell of each row in the first tbody
        // only.
        Column clmn = new Column(this, String.format("." + columnByIndexTemplate, columnIndex));
        if (applyToChildren.contains(Column.class)) {
            clmn.applyConfiguration(appliedConfiguration);
        }
        return clmn;
    }

    public Row getRow(int rowIndex) {
        // The 1-based index is an XPath position among tbody rows, empty rows included, unlike
        // getRows, which skips empty rows.
        return configureRow(new Row(this, ByT.xpath("."  + rowThatTemplate).format(rowIndex)));
    }

    public int getRowsCount() {
        // The not-empty option fills the row template, giving "./tbody/tr[not(.='') and td[...]]",
        // so blank rows and rows with only hidden cells are not counted.
        return getRowsCount(ByT.xpath("."  + rowThatTemplate).format(isNotEmptyOption));
    }

    private int getRowsCount(By locator) {
        WebElement we;
        try {
            we = getWebElement();
        }
        catch (NoSuchElementException e) {
            // A missing table counts as zero rows instead of failing, so getRows and query lookups
            // return empty lists.
            return 0;
        }
        return we.findElements(locator).size();
    }

    public int getColumnsCount() {
        return getHeader().getCellsCount();
    }

    public Row getRow(String columnName, String cellValueInColumn) {
        Map<String, String> params = new HashMap<>();
        params.put(columnName, cellValueInColumn);
        return getRow(params, cellByIndexHasValueTemplate);
    }

    public Row getRowContains(String columnName, String cellValueInColumn) {
        Map<String, String> params = new HashMap<>();
        params.put(columnName, cellValueInColumn);
        return getRow(params, cellByIndexContainsValueTemplate);
    }

    public Row getRow(Integer index, String cellValueInColumn) {
        Map<String, String> params = new HashMap<>();
        // The index travels as a string key; getRows parses numeric keys as column positions, so a
        // header whose text is digits is also treated as a position.
        params.put(index.toString(), cellValueInColumn);
        return getRow(params, cellByIndexHasValueTemplate);
    }

    public Row getRowContains(Integer index, String cellValueInColumn) {
        Map<String, String> params = new HashMap<>();
        params.put(index.toString(), cellValueInColumn);
        return getRow(params, cellByIndexContainsValueTemplate);
    }

    public Row getRow(Map<String, String> query) {
        return getRow(query, cellByIndexHasValueTemplate);
    }

    public Row getRowContains(Map<String, String> query) {
        return getRow(query, cellByIndexContainsValueTemplate);
    }

    private Row getRow(Map<String, String> query, String cellByIndexAndValueTemplate) {
        Row row;
        // Presence is checked first so a missing table yields a NoRow carrying a message instead
        // of searching inside it.
        if (isPresent()) {
            List<Row> rows = getRows(query, cellByIndexAndValueTemplate);
            switch (rows.size()) {
                case 0:
                    // No match yields a NoRow placeholder carrying the query in its message,
                    // configured like any other row.
                    row = configureRow(new NoRow(this, "Can't find row by specified parameters: " + query));
                    break;
                case 1:
                    row = rows.get(0);
                    break;
                default:
                    // Several matches are not an error; the first in document order is returned.
                    LOG.debug("More than one row was found by specified parameters: " + query + ". First row will be returned.");
                    row = rows.get(0);
                    break;
            }
        } else {
            row = configureRow(new NoRow(this, "Table " + this + " does not exist"));
        }
        return row;
    }

    public List<Row> getRows(Map<String, String> query) {
        return getRows(query, cellByIndexHasValueTemplate);
    }

    public List<Row> getRowsThatContain(Map<String, String> query) {
        return getRows(query, cellByIndexContainsValueTemplate);
    }
    public List<Row> getRows() {
        List<Row> rows = new ArrayList<>();
        // The i-th of the not-empty rows, counted as getRowsCount counts them.
        for (int i = 1; i <= getRowsCount(); i++) {
            // Parentheses make i a position across the whole filtered set, e.g.
            // "(./tbody/tr[not(.='')...])[3]" is the third non-empty row over all tbodies.
            rows.add(configureRow(new Row(this, ByT.xpath("(." + rowThatTemplate + ")[%2$s]").format(isNotEmptyOption, i))));
        }
        return rows;
    }
    /**
     * Builds one row XPath requiring every query pair to match, counts its matches and returns one
     * Row per match.
     */
    private List<Row> getRows(Map<String, String> query, String cellByIndexAndValueTemplate) {
        List<Row> rows = new ArrayList<>();
        Integer columnIndex;

        List<String> cellLocatorParts = new ArrayList<>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            try {
                // A numeric key is taken as a 1-based column position; any other key is resolved
                // to a position through the header.
                columnIndex = Integer.parseInt(entry.getKey());
            }
            catch (NumberFormatException e) {
                columnIndex = getHeader().getColumnIndex(entry.getKey());
            }
            // Quotes.escape turns the value into an XPath literal, e.g. "Bob" in column 2 gives
            // td[position()=2 and (normalize-space(.)="Bob" or ...)].
            cellLocatorParts.add(String.format(cellByIndexAndValueTemplate, columnIndex, Quotes.escape(entry.getValue())));
        }

        // Predicates are joined with " and ", so a row must satisfy every pair, e.g.
        // "./tbody/tr[td[...] and td[...]]".
        String rowLocator = String.format("." + rowThatTemplate, StringUtils.join(cellLocatorParts, " and "));
        int numRows = getRowsCount(By.xpath(rowLocator));
        for(int i = 1; i <= numRows; i++) {
            // Each Row indexes into the full match set of rowLocator, in document order.
            rows.add(configureRow(new Row(this, ByT.xpath("(%1$s)[%2$s]").format(rowLocator, i))));
        }
        return rows;
    }

}
