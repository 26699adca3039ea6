/*
 * Drives a select element through a string value. setRawValue reads directives of the form
 * key=value (index, contains, starts, label, value, regex); any other text selects by visible
 * text. After each selection it records a PAGE_LOAD meter and waits for the page to update.
 * Reading returns the trimmed text of the first selected option, or an empty string when none is
 * selected.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class ComboBox extends AbstractEditableStringElement implements SelectableElement<String>, HighlightableElement {

    public ComboBox(By locator) {
        super(locator, Waiters.DEFAULT);
    }

    public ComboBox(By locator, Waiter waiter) {
        super(locator, waiter);
    }

    public ComboBox(BaseElement<?, ?> parent, By locator) {
        super(parent, locator, Waiters.DEFAULT);
    }

    public ComboBox(BaseElement<?, ?> parent, By locator, Waiter waiter) {
        super(parent, locator, waiter);
    }

    /**
     * A new Select is built on each call, so it always wraps the current web element.
     */
    protected Select getSelect() {
        return new Select(getWebElement());
    }

    @Override
    protected void setRawValue(String value) {
        // The value is split on every '='. For example, "value=a" gives two parts, and "a=b=c"
        // gives three and is rejected. "index=" gives one part, because trailing empty strings are
        // dropped, so it is treated as visible text.
        String[] parsedValue = value.split("=");
        switch (parsedValue.length) {
            case 1:
                getSelect().selectByVisibleText(value);
                break;
            case 2:
                // Keys are matched without regard to letter case. An unknown key such as "x=y"
                // falls to the default and selects the whole text "x=y".
                switch (parsedValue[0].toLowerCase()) {
                    case "index":
                        // The Select index is zero-based and counts every option.
                        getSelect().selectByIndex(Integer.parseInt(parsedValue[1]));
                        break;
                    case "contains":
                        // The contains, starts and regex directives go through setValueByRegex,
                        // which calls setValue again with the exact text of the matching option.
                        setValueContains(parsedValue[1]);
                        break;
                    case "starts":
                        setValueStarts(parsedValue[1]);
                        break;
                    case "label":
                        getSelect().selectByVisibleText(parsedValue[1]);
                        break;
                    case "value":
                        getSelect().selectByValue(parsedValue[1]);
                        break;
                    case "regex":
                        setValueByRegex(parsedValue[1]);
                        break;
                    default:
                        getSelect().selectByVisibleText(value);
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("Cannot parse value %1$s for selection in combobox %2$s", value, this));
        }
        WaitMeters.capture("PAGE_LOAD");
        waitForPageUpdate();
    }

    @Override
    protected String buildSetValueErrorMessage(String value, Exception exception) {
        // Lists every option text so a failed selection shows what was available.
        return String.format("Cannot set value of %1$s %2$s to '%3$s'. Available values: %4$s", getTypeName(), this, value, getAllValues());
    }

    public void setValueByIndex(int index) {
        // Builds an index directive, so this goes through the same parsing path as any other
        // value.
        setValue("index=" + index);
    }

    public void setValueContains(String partOfValue) {
        // Pattern.quote makes the fragment literal, and the .* on both sides is needed because
        // String.matches must match the whole text. For example, "1.5" matches "v1.5x" but not
        // "v105x".
        setValueByRegex(".*" + Pattern.quote(partOfValue) + ".*");
    }

    public void setValueStarts(String partOfValue) {
        // For example, "Ab" matches "Abc" but not "xAb".
        setValueByRegex("^" + Pattern.quote(partOfValue) + ".*");
    }

    public void setValueByRegex(String regex) {
        // When the current value already matches, nothing changes. Otherwise the first matching
        // option in list order is chosen, and if none match an IstfException is thrown.
        if (!getValue().matches(regex)) {
            for (String value : getAllValues()) {
                if (value.matches(regex)) {
                    setValue(value);
                    return;
                }
            }
            throw new IstfException(String.format("Combobox %1$s does not contain value that matches %2$s", this, regex));
        }
    }

    @Override
    protected String getRawValue() {
        Select select = getSelect();
        String value;
        try {
            value = select.getFirstSelectedOption().getText().trim();
        } catch (NoSuchElementException e) {
            // getFirstSelectedOption throws when no option is selected, which is mapped here to an
            // empty string.
            value = "";
        }
        return value;
    }

    public int getSelectedIndex() {
        List<WebElement> options = getSelect().getOptions();
        // Returns the zero-based position of the first selected option, or -1 when none is
        // selected.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<String> getAllValues() {
        List<String> values = new ArrayList<>();
        for (WebElement option : getSelect().getOptions()) {
            // Trimmed the same way as getRawValue so values from the two can be compared.
            values.add(option.getText().trim());
        }
        return values;
    }

    public boolean isOptionPresent(String option) {
        // Exact, case-sensitive comparison against the trimmed option texts.
        return getAllValues().contains(option);
    }
}
