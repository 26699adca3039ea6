/*
 * Treats each visible table under a container as a radio group and wraps it as a RadioGroup,
 * reachable only by position.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.RadioGroup;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class RadioGroups extends AbstractElementCollection<RadioGroup> {

	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::table[%s]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(RadioGroups.class);
		configurator.applyConfiguration();
	}

	public RadioGroups(BaseElement<?, ?> container) {
		// No text template is given, so the text locator is just the table locator. The text
		// lookups below throw instead of using it.
		super(container, allTemplate, "", byIndexTemplate);
	}

	public RadioGroups(By containerLocator) {
		super(containerLocator, allTemplate, "", byIndexTemplate);
	}

	/**
	 * The positional table locator becomes the group's wrapper locator, relative to the shared
	 * container.
	 */
	@Override
	protected RadioGroup getElement(By locator, Waiter waiter) {
		return new RadioGroup(container, locator, waiter);
	}

	@Override
	public RadioGroup get(String text) {
		throw new UnsupportedOperationException();
	}

	@Override
	public RadioGroup get(String text, Waiter waiter) {
		throw new UnsupportedOperationException();
	}
}
