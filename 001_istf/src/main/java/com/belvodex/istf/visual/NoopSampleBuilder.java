/*
 * A SampleBuilder that ignores every setting and whose go() does nothing, so no screenshot is
 * taken and no result is recorded; it is returned when sampling has no active path.
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.webdriver.controls.BaseElement;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class NoopSampleBuilder implements SampleBuilder {

	@Override
	public NoopSampleBuilder wholePage() {
		return this;
	}

	@Override
	public NoopSampleBuilder locators(By... locators) {
		return this;
	}

	@Override
	public NoopSampleBuilder elements(WebElement... elements) {
		return this;
	}

	@Override
	public NoopSampleBuilder elements(BaseElement<?, ?>... elements) {
		return this;
	}

	@Override
	public NoopSampleBuilder except(By... locators) {
		return this;
	}

	@Override
	public NoopSampleBuilder except(WebElement... elements) {
		return this;
	}

	@Override
	public NoopSampleBuilder except(BaseElement<?, ?>... elements) {
		return this;
	}

	/**
	 * Never calls any consumer, so no SampleResult is added for this sample.
	 */
	@Override
	public void go() {
	}

	@Override
	public NoopSampleBuilder withLabel(String label) {
		return this;
	}
}
