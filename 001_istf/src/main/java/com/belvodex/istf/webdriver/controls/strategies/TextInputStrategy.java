package com.belvodex.istf.webdriver.controls.strategies;

import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;

import org.openqa.selenium.WebElement;

/**
 * How text is typed into an editable element.
 */
public interface TextInputStrategy {

    void enterText(WebElement we, String value);

    void clearText(WebElement we);

    void selectText(WebElement we);

    /**
     * Clears the field for an empty value, else selects its text and types over it.
     */
    default void setValue(AbstractEditableStringElement e, String value) {
        WebElement we = e.getWebElement();
        if (value == null || value.isEmpty()) {
            clearText(we);
        } else {
            selectText(we);
            enterText(we, value);
        }
    }
}
