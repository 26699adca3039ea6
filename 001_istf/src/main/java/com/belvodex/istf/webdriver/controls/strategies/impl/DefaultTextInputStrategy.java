/*
 * Types the value with sendKeys on the element, then sends TAB through the browser's Actions as a
 * separate step; clearing comes from NativeClearTrait and selection from DefaultSelectionTrait.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.strategies.DefaultSelectionTrait;
import com.belvodex.istf.webdriver.controls.strategies.NativeClearTrait;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

public class DefaultTextInputStrategy implements DefaultSelectionTrait, NativeClearTrait {

    @Override
    public void enterText(WebElement we, String value) {
        we.sendKeys(value);

        // move focus out of the field with TAB
        BrowserController.get().getActions().sendKeys(we, Keys.TAB).build().perform();
    }
}
