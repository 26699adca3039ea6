/*
 * Supplies clearText through WebElement.clear() to any TextInputStrategy that mixes it in.
 */
package com.belvodex.istf.webdriver.controls.strategies;

import org.openqa.selenium.WebElement;

public interface NativeClearTrait extends TextInputStrategy {

    @Override
    default void clearText(WebElement we) {
        we.clear();
    }
}
