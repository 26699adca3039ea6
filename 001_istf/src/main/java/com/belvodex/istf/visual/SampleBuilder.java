/*
 * Fluent contract for a visual sample: each setting call returns a builder for chaining, and go()
 * finishes the sample. Settings choose the whole page or specific elements, what to exclude, and a
 * label.
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.webdriver.controls.BaseElement;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public interface SampleBuilder {
	public SampleBuilder wholePage();

	public SampleBuilder locators(By... locators);

	public SampleBuilder elements(WebElement... elements);

	public SampleBuilder elements(BaseElement<?, ?>... elements);

	public SampleBuilder except(By... locators);

	public SampleBuilder except(WebElement... elements);

	public SampleBuilder except(BaseElement<?, ?>... elements);

	public SampleBuilder withLabel(String label);

	public void go();
}
