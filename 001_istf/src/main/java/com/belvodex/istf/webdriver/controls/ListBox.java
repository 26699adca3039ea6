/*
 * Drives an HTML select element through Selenium's Select helper. Setting deselects every option,
 * selects each given text, then waits for the page to update. Reading returns the trimmed texts of
 * the selected options, or of every option for getAllValues.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * A multiple-choice list; its value is the texts of the selected options.
 */
public class ListBox extends AbstractStringListElement implements SelectableElement<String>, HighlightableElement {

    public ListBox(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public ListBox(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public ListBox(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public ListBox(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    /**
     * A new Select wraps the current web element on each call, so no wrapper is kept between
     * actions.
     */
    protected Select getSelect() {
        return new Select(getWebElement());
    }

    @Override
    protected void setRawValue(List<String> value) {
        Select select = getSelect();
        // Deselecting first makes the given list replace the selection, so an empty list leaves
        // nothing selected; Select.deselectAll throws UnsupportedOperationException on a
        // single-choice select.
        select.deselectAll();
        // selectByVisibleText throws NoSuchElementException when a text matches no option, leaving
        // the earlier texts selected.
        value.forEach(select::selectByVisibleText);
        waitForPageUpdate();
    }

    @Override
    protected List<String> getRawValue() {
        return texts(getSelect().getAllSelectedOptions());
    }

    @Override
    public List<String> getAllValues() {
        return texts(getSelect().getOptions());
    }

    private static List<String> texts(List<WebElement> options) {
        // Each option text is trimmed, so markup whitespace around it does not appear in the
        // value.
        return options.stream().map(o -> o.getText().trim()).collect(Collectors.toList());
    }
}
