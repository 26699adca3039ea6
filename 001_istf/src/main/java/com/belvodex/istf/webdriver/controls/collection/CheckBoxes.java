/*
 * Finds visible checkbox inputs under a container and wraps them as CheckBox controls, found by
 * position or by nearby text.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.CheckBox;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class CheckBoxes extends AbstractElementCollection<CheckBox> {

	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::*[(@type='checkbox') and %s]";

	/**
	 * A checkbox matches when any element above it, up to the page's root element, has text
	 * containing the value. The text therefore need not sit in the checkbox's own label.
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[ancestor::*[contains(.,'%s')]]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(CheckBoxes.class);
		configurator.applyConfiguration();
	}

	public CheckBoxes(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public CheckBoxes(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected CheckBox getElement(By locator, Waiter waiter) {
		return new CheckBox(container,locator, waiter);
	}
}
