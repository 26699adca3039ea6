package com.belvodex.istf.webdriver.controls.strategies;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

/**
 * Selects the field's text with Ctrl+A, so that typing replaces it.
 */
public interface DefaultSelectionTrait extends TextInputStrategy {

    @Override
    default void selectText(WebElement we) {
        we.sendKeys(Keys.chord(Keys.CONTROL, "a"));
    }
}
