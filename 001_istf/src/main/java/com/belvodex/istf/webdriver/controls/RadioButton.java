/*
 * Represents a radio button whose Boolean value is its selected state. Setting a value clicks only
 * when the current state differs from the wanted one. Test data is read as a string and parsed
 * into a Boolean.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import org.openqa.selenium.By;

public class RadioButton extends BaseElement<Boolean, Boolean> implements HighlightableElement {

    public RadioButton(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public RadioButton(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public RadioButton(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public RadioButton(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    @Override
    protected void setRawValue(Boolean value) {
        // XOR is true only when the states differ. For example, unselected and wanted true gives
        // one click, while equal states give no click.
        if (getWebElement().isSelected() ^ value) {
            click();
        }
    }

    @Override
    protected Boolean getRawValue() {
        return getWebElement().isSelected();
    }

    @Override
    public void fill(TestData td) {
        if (td.containsKey(name)) {
            // Boolean parsing yields true only for "true", in any letter case. Any other text
            // means false.
            setValue(new Boolean(td.getValue(name)));
        }
    }

    @Override
    public TestData.Type testDataType() {
        // The value is carried in test data as text and converted in fill.
        return TestData.Type.STRING;
    }

    @Override
    protected Boolean normalize(Object rawValue) {
        return NormalizeValueHelpers.booleanValue(rawValue);
    }
}
