/*
 * Finds visible select elements under a container and wraps them as ListBox controls, found by
 * position or by one of their options.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.ListBox;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;

public class ListBoxes extends AbstractElementCollection<ListBox> {

	@ClassConfigurator.Configurable
	private static String allTemplate = "./descendant::select[%s]";

	/**
	 * Unlike ComboBoxes, the text must equal an option's full text: get("Red") matches a select
	 * with an option Red, but not one whose only option is Dark red.
	 */
	@ClassConfigurator.Configurable
	private static String byTextTemplate = "[option[.='%s']]";

	@ClassConfigurator.Configurable
	private static String byIndexTemplate = "[%s]";

	static {
		ClassConfigurator configurator = new ClassConfigurator(ListBoxes.class);
		configurator.applyConfiguration();
	}

	public ListBoxes(BaseElement<?, ?> container) {
		super(container, allTemplate, byTextTemplate, byIndexTemplate);
	}

	public ListBoxes(By containerLocator) {
		super(containerLocator, allTemplate, byTextTemplate, byIndexTemplate);
	}

	@Override
	protected ListBox getElement(By locator, Waiter waiter) {
		return new ListBox(container, locator, waiter);
	}
}
