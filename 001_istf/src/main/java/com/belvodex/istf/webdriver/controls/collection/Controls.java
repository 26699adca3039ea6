/*
 * Groups one collection of each of seven kinds over a single container. Tests can then reach
 * buttons, checkboxes, selects, links, radio groups and text boxes from one object.
 */
package com.belvodex.istf.webdriver.controls.collection;

import com.belvodex.istf.webdriver.controls.BaseElement;

import org.openqa.selenium.By;

public class Controls {

	public final Buttons buttons;
	public final CheckBoxes checkBoxes;
	public final ComboBoxes comboBoxes;
	public final Links links;
	public final ListBoxes listBoxes;
	public final RadioGroups radioGroups;
	public final TextBoxes textBoxes;

	/**
	 * Each collection wraps the locator in its own StaticElement. The seven share a locator but
	 * not a container object, unlike in the other constructor.
	 */
	public Controls(By containerLocator) {
		buttons = new Buttons(containerLocator);
		checkBoxes = new CheckBoxes(containerLocator);
		comboBoxes = new ComboBoxes(containerLocator);
		links = new Links(containerLocator);
		listBoxes = new ListBoxes(containerLocator);
		radioGroups = new RadioGroups(containerLocator);
		textBoxes = new TextBoxes(containerLocator);
	}

	public Controls(BaseElement<?, ?> container) {
		buttons = new Buttons(container);
		checkBoxes = new CheckBoxes(container);
		comboBoxes = new ComboBoxes(container);
		links = new Links(container);
		listBoxes = new ListBoxes(container);
		radioGroups = new RadioGroups(container);
		textBoxes = new TextBoxes(container);
	}
}
