/*
 * Replaces the whole value of an editable string element: it fetches the element, clears it
 * natively, then types the new value with sendKeys and sends TAB through the browser's Actions.
 */
package com.belvodex.istf.webdriver.controls.strategies.impl;

import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;
import com.belvodex.istf.webdriver.controls.strategies.DefaultSelectionTrait;
import com.belvodex.istf.webdriver.controls.strategies.NativeClearTrait;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

public class NativeTextInputStrategy implements DefaultSelectionTrait, NativeClearTrait {

    @Override
    public void setValue(AbstractEditableStringElement e, String value) {
        WebElement we = e.getWebElement();
        clearText(we);
        // A null or empty value leaves the field cleared, and no text or TAB is sent.
        if (value != null && !value.isEmpty())
            enterText(we, value);
    }

    @Override
    public void enterText(WebElement we, String value) {
        we.sendKeys(value);

        // move focus out of the field with TAB
        BrowserController.get().getActions().sendKeys(we, Keys.TAB).build().perform();
    }
}
