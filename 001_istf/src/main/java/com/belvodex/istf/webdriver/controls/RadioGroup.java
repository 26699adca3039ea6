/*
 * Reads and sets the checked radio button inside one wrapper element. The current value is the
 * label text of the checked input. Text commands passed to setRawValue go to the index, contains,
 * starts or regex setters, and every path ends in clickRadioButton. Locators are class-level
 * defaults that the static configuration adjusts; each instance copies them and can override its
 * copies.
 */
package com.belvodex.istf.webdriver.controls;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

/**
 * Defines radiogroup control.
 * Notes:
 * <ol>
 * <li> Radiogroup **label** represents current **value** when selenium gets property.  <br>
 * <li> Radiogroup locator should point to group wrapper e.g. table. <br>
 * It is used to define list of radiobuttons in group and mandatory for group identification <br> <br>
 * <li> Radiogroup locator will be used for: <br>
 * 	- checking element (isPresent etc.)<br>
 * 	- getting current value (through extracting label of checked radiobutton)<br>
 * <li> Nested radio buttons will be values of option <br>
 * </ol>
 */
public class RadioGroup extends AbstractEditableStringElement implements SelectableElement<String>, HighlightableElement, HasConfiguration {
	// default value
	@ClassConfigurator.Configurable
	private static By rBtnInput = By.xpath(".//td/input");
	/**
	 * Formatted with the wanted label text. Because it uses contains(), "Yes" also matches a label
	 * reading "Yes, please", and findElement takes the first such input in the group.
	 */
	@ClassConfigurator.Configurable
	private static ByT rBtnInputTemplate = ByT.xpath(".//td[label[contains(.,\"%1$s\")]]/input");
	/**
	 * Walks from an input up to its cell and down to that cell's label. getRawValue and
	 * setValueByRegex expect every input to have such a label.
	 */
	@ClassConfigurator.Configurable
	private static By rBtnToLabelLocator = By.xpath("./ancestor::td/label");
	@ClassConfigurator.Configurable
	private static By labelsLocator = By.xpath("./descendant::td/label");
	@ClassConfigurator.Configurable
	private static By rBtnCheckedLocator = By.cssSelector("input:checked");

	// configurable
	@ClassConfigurator.Configurable
	private By rBtnInstanceInput = rBtnInput;
	@ClassConfigurator.Configurable
	private ByT rBtnInstanceInputTemplate = rBtnInputTemplate;
	@ClassConfigurator.Configurable
	private By rBtnInstanceToLabelLocator = rBtnToLabelLocator;
	@ClassConfigurator.Configurable
	private By instanceLabelsLocator = labelsLocator;
	@ClassConfigurator.Configurable
	private By rBtnInstanceCheckedLocator = rBtnCheckedLocator;

	private ClassConfigurator config = new ClassConfigurator(this);

	static {
		// Static initializers run in textual order, so this replaces the defaults above before any
		// instance field copies them. Each instance can then change its copies through
		// applyConfiguration.
		ClassConfigurator configurator = new ClassConfigurator(RadioGroup.class);
		configurator.applyConfiguration();
	}

	public RadioGroup(By locator) {
		this(null, locator, Waiters.DEFAULT);
	}

	public RadioGroup(By locator, Waiter waiter) {
		this(null, locator, waiter);
	}

	public RadioGroup(BaseElement<?, ?> parent, By locator) {
		this(parent, locator, Waiters.DEFAULT);
	}

	public RadioGroup(BaseElement<?, ?> parent, By locator, Waiter waiter) {
		super(parent, locator, waiter);
	}

	@Override
	public RadioGroup applyConfiguration(String configurationName) {
		super.applyConfiguration(configurationName);
		return (RadioGroup) config.applyConfiguration(configurationName);
	}

	@Override
	protected void setRawValue(String value) {
		// For example, "Index=2" splits into two parts and reaches setValueByIndex(2), "Yes" stays
		// one part, and "a=b=c" has three parts and is rejected. Trailing empty parts are dropped,
		// so "index=" is one part and is looked up as label text.
		String[] parsedValue = value.split("=");
		switch (parsedValue.length) {
		case 1:
			// Skips the click, and the page-update wait that follows it, when the wanted label is
			// already checked.
			if (!getValue().equals(value)) {
				clickRadioButton(getWebElement().findElement(rBtnInstanceInputTemplate.format(value)));
			}
			break;
		case 2:
			// The prefix match ignores case. An unknown prefix such as "size=M" falls to the
			// default branch, which uses the whole string, equals sign included, as label text.
			switch (parsedValue[0].toLowerCase()) {
			case "index":
				setValueByIndex(Integer.parseInt(parsedValue[1]));
				break;
			case "contains":
				setValueContains(parsedValue[1]);
				break;
			case "starts":
				setValueStarts(parsedValue[1]);
				break;
			case "regex":
				setValueByRegex(parsedValue[1]);
				break;
			default:
				clickRadioButton(getWebElement().findElement(rBtnInstanceInputTemplate.format(value)));
			}
			break;
		default:
			throw new IllegalArgumentException(String.format("Cannot parse value %1$s for selection in radiogroup %2$s",
					value, this));
		}
	}

	/**
	 * Makes the group visible before clicking, then records the page-load meter and waits for the
	 * page to update. It returns true so it can serve as the Optional.map function in
	 * setValueByRegex; a null result would empty the Optional and raise the not-found error after
	 * a successful click.
	 */
	protected boolean clickRadioButton(WebElement radioButton) {
		ensureVisible();
		radioButton.click();
		WaitMeters.capture("PAGE_LOAD");
		waitForPageUpdate();
		return true;
	}

	@Override
	protected String buildSetValueErrorMessage(String value, Exception exception) {
		return String.format("Cannot set value of %1$s %2$s to '%3$s'. Available values: %4$s", getTypeName(), this,
				value, getAllValues());
	}

	@Override
	protected String getRawValue() {
		try {
			return getWebElement().findElement(rBtnInstanceCheckedLocator).findElement(rBtnInstanceToLabelLocator)
					.getText();
		} catch (NoSuchElementException e) {
			// The lookup fails both when the group is missing and when no input is checked.
			// Presence tells the two apart, and only the second case gives an empty value.
			if (isPresent()) {
				//If no radiogroup selected (all value are false)
				return "";
			} else {
				throw e;
			}
		}
	}

	@Override
	public List<String> getAllValues() {
		List<WebElement> labels = getWebElement().findElements(instanceLabelsLocator);
		List<String> values = new ArrayList<>();
		for (WebElement label : labels) {
			values.add(label.getText().trim());
		}
		return values;
	}

	@Override
	public boolean isEnabled() {
		// True if at least one input is enabled; a group with no inputs reports false.
		return getWebElement().findElements(rBtnInstanceInput).stream().anyMatch(WebElement::isEnabled);
	}

	public void setValueByIndex(int index) {
		List<WebElement> radios = getWebElement().findElements(rBtnInstanceInput);
		// The index is 1-based: with three radios, 3 selects radios.get(2), while 0 or 4 throws.
		if (index <= 0 || index > radios.size()) {
			throw new IstfException(String.format(
					"Radiobutton with index %1$s does not exist (max available index is %2$s)", index, radios.size()));
		}
		clickRadioButton(radios.get(index - 1));
	}

	public void setValueContains(String partOfValue) {
		// Pattern.quote makes characters such as '.' literal. The .* on both sides is needed
		// because String.matches must match the whole label text.
		setValueByRegex(".*" + Pattern.quote(partOfValue) + ".*");
	}

	public void setValueStarts(String partOfValue) {
		setValueByRegex("^" + Pattern.quote(partOfValue) + ".*");
	}

	public void setValueByRegex(String regex) {
		// Checks inputs in document order and clicks only the first whose label matches. The label
		// text is not trimmed before matching.
		getWebElement().findElements(rBtnInstanceInput).stream()
				.filter((we) -> we.findElement(rBtnInstanceToLabelLocator).getText().matches(regex)).findFirst()
				.map(this::clickRadioButton).orElseThrow(() -> {
					throw new IstfException(String.format("Radiobutton with value matching regex '%s' was not found.",
							regex));

				});
	}

}
