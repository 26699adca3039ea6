/*
 * Assert for a list box whose value is a list of strings. It combines base element checks, list
 * value checks and option checks, with ListBoxAssert as the self type.
 */
package com.belvodex.istf.verification.assertions.controls;

import com.belvodex.istf.webdriver.controls.ListBox;

import java.util.List;

/**
 * List box assertions.
 */
public class ListBoxAssert extends AbstractBaseElementAssert<ListBoxAssert, List<String>, ListBox>
        implements IStringListElementAssert<ListBoxAssert, ListBox>, ISelectableElementAssert<ListBoxAssert, String, ListBox> {

    public ListBoxAssert(ListBox actual) {
        this(actual, ListBoxAssert.class);
    }

    protected ListBoxAssert(ListBox actual, Class<?> selfType) {
        super(actual, selfType);
    }

}
