/*
 * Finds visible select elements under a container and wraps them as ComboBox controls, found by
 * position or by surrounding text.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.ComboBox;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class ComboBoxes extends AbstractElementCollection<ComboBox> {

	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::select[%s]";

	/**
	 * A select matches when any ancestor element, up to the root, contains the text. ListBoxes
	 * uses the same base template but matches an option instead.
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[ancestor::*[contains(.,'%s')]]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(ComboBoxes.class);
		configurator.applyConfiguration();
	}

	public ComboBoxes(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public ComboBoxes(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected ComboBox getElement(By locator, Waiter waiter) {
		return new ComboBox(container, locator, waiter);
	}
}
