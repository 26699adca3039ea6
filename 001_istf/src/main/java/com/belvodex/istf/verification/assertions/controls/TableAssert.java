/*
 * Assert for plain tables, adding the row, column and row value checks to the base element checks,
 * with TableAssert as the self type.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.composite.table.Table;

import java.util.List;

/**
 * Table assertions.
 */
public class TableAssert extends AbstractBaseElementAssert<TableAssert, List<TestData>, Table>
        implements ITableAssert<TableAssert, Table> {

    public TableAssert(Table actual) {
        this(actual, TableAssert.class);
    }

    protected TableAssert(Table actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
