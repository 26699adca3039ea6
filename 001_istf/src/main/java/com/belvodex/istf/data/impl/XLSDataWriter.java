/*
 * Writes data groups into an Excel workbook, one sheet per group, laying out each table as a
 * titled Key/Value block with a named range over its rows. start() opens the existing workbook at
 * targetPath or creates a new HSSF one, writeGroup adds tables below any data already on the
 * sheet, and finish() saves the workbook and clears the style cache, so start must run before the
 * other two. Nested maps become linked tables, written after their parent and referenced by an
 * "@name" cell. Split points wrap a group's tables into a new column pair after a given number of
 * tables.
 */
package com.belvodex.istf.data.impl;

import com.belvodex.istf.data.DataFormat;
import com.belvodex.istf.data.DataWriter;
import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.TestDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLSDataWriter extends DataWriter {

    /**
     * Set by start(); it is null until then, and writeGroup and finish both use it.
     */
    private Workbook workbook;
    private static final Logger LOG = LoggerFactory.getLogger(XLSDataWriter.class);
    /**
     * Holds one CellStyle per Style, created lazily by getStyle in the current workbook.
     */
    final Map<Style, CellStyle> styles = new HashMap<>();
    /**
     * When true, named ranges are scoped to their sheet instead of the whole workbook.
     */
    private boolean isLocalRanges;
    /**
     * Compared in order for equality against a running table count, so a value takes effect only
     * if it is larger than the one before it.
     */
    private List<Integer> splitPoints;
    /**
     * Columns moved right at each split: two for Key and Value plus one spacer column.
     */
    private Integer columnStep = 3;

    /**
     * path is given without an extension and the XLS extension is appended to form targetPath;
     * with no split points the list is empty and every table of a group stays in one column pair.
     */
    public XLSDataWriter(String path, boolean isLocalRanges, Integer... splitPoints) {
        super(path + "." + DataFormat.XLS.getExtension(), false);
        this.isLocalRanges = isLocalRanges;
        this.splitPoints = Arrays.asList(splitPoints);
    }

    /**
     * Any failure while loading is rethrown as TestDataException naming the path.
     */
    @Override
    protected void start() {
        try {
            workbook = loadWorkbook(targetPath);
        } catch (Exception e) {
            throw new TestDataException("Failed to load workbook " + targetPath, e);
        }
    }

    /**
     * Example with split points 2 and 5 and six tables: tables 1 and 2 go in columns A and B, then
     * the column moves to D (index 3) and the row resets to 0; tables 3 to 5 go in D and E; table
     * 6 goes in G and H.
     */
    @Override
    protected void writeGroup(String groupName, Map<String, Object> group) {
        Sheet sheet = getSheet(groupName);
        int rowIndex = getNewDataIndex(sheet);
        int counter = 0;
        int currColumnIndex = 0;

        // -1 never equals the counter, which is at least 1, so with no split points no split ever
        // happens.
        int nextSplit = -1;
        Iterator<Integer> splits = splitPoints.listIterator();
        if (splits.hasNext()) {
            nextSplit = splits.next();
        }

        for (Map.Entry<String, Object> tableEntry : group.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> table = safeCast(tableEntry.getValue(), Map.class);

            // fillTable returns the row after its last linked table plus one blank row, so the
            // next table starts below it.
            rowIndex = fillTable(sheet, tableEntry.getKey(), rowIndex, currColumnIndex, table);

            // The check runs after the table is written, so a split point of N keeps the first N
            // tables in the current column pair.
            if (++counter == nextSplit) {
                currColumnIndex += columnStep;
                rowIndex = 0;
                // getSheet sized only columns 0 and 1, so each new column pair gets its widths
                // here.
                setColumnWidths(sheet, currColumnIndex);
                if (splits.hasNext()) {
                    nextSplit = splits.next();
                }
            }
        }
    }

    @Override
    protected void finish() {
        try {
            File f = new File(targetPath);
            FileUtils.forceMkdir(new File(f.getParent()));
            FileOutputStream fileOut = new FileOutputStream(f);
            workbook.write(fileOut);
            // Styles belong to this workbook; clearing the cache stops a later start() from
            // reusing them with a different workbook.
            styles.clear();
            fileOut.close();
        } catch (Exception e) {
            throw new TestDataException("Failed to save data in " + targetPath, e);
        }
    }

    /**
     * WorkbookFactory picks the format from the existing file's contents; if there is no file, a
     * new empty .xls workbook is returned and first saved by finish.
     */
    private Workbook loadWorkbook(String pathToExcelFile) throws IOException, InvalidFormatException {
        if (new File(pathToExcelFile).exists()) {
            FileInputStream stream = new FileInputStream(pathToExcelFile);
            try {
                return WorkbookFactory.create(stream);
            } finally {
                stream.close();
            }
        } else {
            return new HSSFWorkbook();
        }
    }

    /**
     * An existing sheet is reused and appended to, while a new sheet gets widths for its first
     * column pair.
     */
    private Sheet getSheet(String sheetName) {
        Sheet sheet;

        if (workbook.getSheet(sheetName) == null) {
            sheet = workbook.createSheet(sheetName);
            setColumnWidths(sheet, 0);
        } else {
            LOG.info("Sheet " + sheetName + " already exists");
            sheet = workbook.getSheet(sheetName);
        }
        return sheet;
    }

    /**
     * Widths are in 1/256ths of a character: 10000 for the key column and 5000 for the value
     * column.
     */
    private void setColumnWidths(Sheet sheet, int columnIndex) {
        sheet.setColumnWidth(columnIndex, 10000);
        sheet.setColumnWidth(columnIndex + 1, 5000);
    }

    private static int getNewDataIndex(Sheet sheet) {
        // Leaves one blank row after existing data; for last row 7 the next table starts at row 9.
        // An empty sheet (last row -1) and a sheet whose only row is row 0 start at row 0.
        return sheet.getLastRowNum() <= 0 ? 0 : sheet.getLastRowNum() + 2;
    }

    /**
     * Fills table in excel sheet from given rowIndex in given columnIndex
     */
    @SuppressWarnings("unchecked")
    private int fillTable(Sheet sheet, String tableName, int rowIndex, int columnIndex, Map<String, Object> attributes) {
        int startIndex;

        // Nested maps are gathered here in insertion order and written only after this table's
        // rows, so each table's rows stay together under its named range.
        Map<String, Map<String, Object>> linkedTables = new LinkedHashMap<>();

        // Starting at row 0 with three entries, the title goes in row 0, the header in row 1 and
        // the data in rows 2 to 4; the range is set from 2 to 5, and with no linked tables the
        // method returns 6.
        updateCellValue(sheet, rowIndex, columnIndex, tableName, Style.TABLE_NAME);
        rowIndex++;
        updateCellValue(sheet, rowIndex, columnIndex, "Key", Style.TABLE_HEADER);
        updateCellValue(sheet, rowIndex, columnIndex + 1, "Value", Style.TABLE_HEADER);
        rowIndex++;
        startIndex = rowIndex;
        for (Map.Entry<String, Object> attrEntry : attributes.entrySet()) {
            Object storedValue = attrEntry.getValue();
            String value;
            if (storedValue instanceof Iterable<?>) {
                // Iterable values share one cell joined by "|", so [a, b] becomes a|b.
                value = StringUtils.join((Iterable<?>) storedValue, "|");
            } else if (storedValue instanceof Map<?, ?>) {
                // The linked name is the parent name with the key appended and no separator: table
                // Users with key addr gives "@Usersaddr".
                String linkedTableName = tableName + attrEntry.getKey();
                value = "@" + linkedTableName;
                linkedTables.put(linkedTableName, (Map<String, Object>) storedValue);
            } else if (storedValue == null) {
                // A null value is written as the literal text NULL.
                value = "NULL";
            } else {
                value = storedValue.toString();
            }
            // The style depends only on the text: values matching TestData.LINKED_DATA shade both
            // the key cell and the value cell as links.
            Style style = TestData.LINKED_DATA.matcher(value).matches() ? Style.LINK : Style.CELL;

            updateCellValue(sheet, rowIndex, columnIndex, attrEntry.getKey(), style);
            updateCellValue(sheet, rowIndex, columnIndex + 1, value, style);
            rowIndex++;
        }
        setNameRange(sheet, tableName, startIndex, rowIndex, columnIndex);
        // Leaves a blank row between this table and the next one.
        rowIndex++;

        for (String linkedTable : linkedTables.keySet()) {
            // Recursion handles maps nested to any depth, and each linked table goes below its
            // parent in the same columns.
            rowIndex = fillTable(sheet, linkedTable, rowIndex, columnIndex, linkedTables.get(linkedTable));
        }

        return rowIndex;
    }

    /**
     * The 0-based row indexes go into the A1 formula unchanged as 1-based row numbers, so start 2
     * and end 5 in column 0 give $A$2:$B$5, which covers the header row and all the data rows.
     */
    private void setNameRange(Sheet sheet, String name, int startRowIndex, int endRowIndex, int columnIndex) {
        String formulaTemplate = "!$%1$s$%2$d:$%3$s$%4$d";

        String startColumnName = CellReference.convertNumToColString(columnIndex);
        String endColumnName = CellReference.convertNumToColString(columnIndex + 1);

        Name range = workbook.createName();
        range.setNameName(name);
        range.setRefersToFormula(sheet.getSheetName() + String.format(formulaTemplate, startColumnName, startRowIndex, endColumnName, endRowIndex));
        // A sheet-scoped name is visible only on that sheet; otherwise the name applies to the
        // whole workbook.
        if (isLocalRanges) {
            range.setSheetIndex(workbook.getSheetIndex(sheet));
        }
    }

    /**
     * The row and cell are fetched or created, so any existing content at that position is
     * overwritten.
     */
    private void updateCellValue(Sheet sheet, int rowIndex, int cellIndex, String value, Style style) {
        Row row;

        if (sheet.getRow(rowIndex) == null) {
            row = sheet.createRow(rowIndex);

        } else {
            row = sheet.getRow(rowIndex);
        }
        // Row height is in twips (1/20 point), so 14 * 20 sets each touched row to 14 points.
        row.setHeight((short) (14 * 20));
        Cell cell;
        if (row.getCell(cellIndex) == null) {
            cell = row.createCell(cellIndex, CellType.STRING);
        } else {
            cell = row.getCell(cellIndex);
        }
        cell.setCellValue(value);
        // A title spans the key and value columns: both cells get the title style and are merged
        // into one region, and the second cell holds no text.
        switch (style) {
            case TABLE_NAME:
                if (row.getCell(cellIndex) == null) {
                    row.createCell(cellIndex, CellType.STRING).setCellStyle(getStyle(style));
                } else {
                    row.getCell(cellIndex).setCellStyle(getStyle(style));
                }
                if (row.getCell(cellIndex + 1) == null) {
                    row.createCell(cellIndex + 1, CellType.STRING).setCellStyle(getStyle(style));
                } else {
                    row.getCell(cellIndex + 1).setCellStyle(getStyle(style));
                }
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), cellIndex, cellIndex + 1));
                break;
            default:
                cell.setCellStyle(getStyle(style));
                break;
        }
    }

    /**
     * Each Style gets one CellStyle per workbook, created once and then reused by every cell of
     * that kind; all of them share thin borders and centred vertical alignment.
     */
    private CellStyle getStyle(Style style) {
        CellStyle cellStyle = styles.get(style);
        if (cellStyle != null) {
            return cellStyle;
        } else {
            cellStyle = workbook.createCellStyle();
            styles.put(style, cellStyle);
        }
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // TABLE_NAME gets a darker grey fill, TABLE_HEADER a lighter grey and LINK aqua, while
        // CELL has borders only.
        switch (style) {
            case TABLE_NAME:
                cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                break;
            case TABLE_HEADER:
                cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                break;
            case LINK:
                cellStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AQUA.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                break;
            default:
                break;
        }
        return cellStyle;
    }

    /**
     * The kinds of cell this writer formats, each mapped to one cached CellStyle.
     */
    private enum Style {
        TABLE_NAME, TABLE_HEADER, CELL, LINK
    }
}
