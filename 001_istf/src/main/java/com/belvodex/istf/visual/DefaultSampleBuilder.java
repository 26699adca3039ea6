/*
 * Builds one visual sample through fluent calls, then takes the screenshot with AShot in go(). The
 * fluent calls collect locators, elements to shoot, elements or locators to leave out, and a
 * label. go() resolves locators and ignored elements against the current browser, takes either a
 * page shot or an element shot, and passes it with the label to the consumer given at
 * construction. When no browser is initialized, go() passes two empty Optionals instead.
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.BaseElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.coordinates.CoordsProvider;
import ru.yandex.qatools.ashot.coordinates.WebDriverCoordsProvider;
import ru.yandex.qatools.ashot.cropper.indent.IndentCropper;
import ru.yandex.qatools.ashot.cropper.indent.IndentFilerFactory;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class DefaultSampleBuilder implements SampleBuilder {

	private static final Logger log = LoggerFactory.getLogger(DefaultSampleBuilder.class);

	/**
	 * Built in the constructor and replaced by each fluent call that reconfigures it, such as
	 * wholePage or except(By...).
	 */
	protected AShot ashot;

	/**
	 * Resolved only in go(), against the driver that exists at that moment.
	 */
	protected List<By> locators;
	protected List<WebElement> elements;
	/**
	 * Turned into ignored areas in go(), using coordsProvider.
	 */
	protected List<WebElement> ignoredElements;
	
	/**
	 * Called once on each go() call, with either a screenshot and label or two empty Optionals.
	 */
	protected BiConsumer<Optional<Screenshot>, Optional<String>> screenshotConsumer;
	/**
	 * This field initializer runs before the constructor body, so init() already sees the
	 * provider.
	 */
	protected CoordsProvider coordsProvider = new WebDriverCoordsProvider();

	protected Optional<String> label;

	DefaultSampleBuilder(BiConsumer<Optional<Screenshot>, Optional<String>> screenshotConsumer) {
		this.ashot = init();
		this.locators = new ArrayList<>();
		this.elements = new ArrayList<>();
		this.ignoredElements = new ArrayList<>();
		this.screenshotConsumer = screenshotConsumer;
		this.label = Optional.empty();
	}

	/**
	 * The indent cropper with a monochrome filter is used only when the filter property is true.
	 * Its default is false.
	 */
	protected AShot init() {
		AShot ashot = new AShot().coordsProvider(coordsProvider);
		if (PropertyProvider.getProperty(VisualTestProperties.FILTER_INDENTED_AREAS, false)) {
			ashot = ashot.imageCropper(new IndentCropper().addIndentFilter(IndentFilerFactory.monochrome()));
		}
		return ashot;
	}

	@Override
	public DefaultSampleBuilder wholePage() {
		// Shoots the full page by scrolling and pasting viewport shots, with a scroll timeout of
		// 100.
		ashot = ashot.shootingStrategy(ShootingStrategies.viewportPasting(100));
		return this;
	}

	@Override
	public DefaultSampleBuilder locators(By... locators) {
		this.locators.addAll(Arrays.asList(locators));
		return this;
	}

	@Override
	public DefaultSampleBuilder elements(WebElement... elements) {
		this.elements.addAll(Arrays.asList(elements));
		return this;
	}

	@Override
	public DefaultSampleBuilder elements(BaseElement<?, ?>... elements) {
		// Each BaseElement is unwrapped to its WebElement at call time, not in go().
		Arrays.stream(elements).forEach(be -> this.elements.add(be.getWebElement()));
		return this;
	}

	@Override
	public DefaultSampleBuilder except(By... locators) {
		// Locator exclusions go straight to AShot. WebElement exclusions wait in ignoredElements
		// until go() turns them into areas.
		Arrays.stream(locators).forEach(ashot::addIgnoredElement);
		return this;
	}

	@Override
	public DefaultSampleBuilder except(WebElement... elements) {
		ignoredElements.addAll(Arrays.asList(elements));
		return this;
	}

	@Override
	public DefaultSampleBuilder except(BaseElement<?, ?>... elements) {
		Arrays.stream(elements).forEach(be -> ignoredElements.add(be.getWebElement()));
		return this;
	}

	@Override
	public DefaultSampleBuilder withLabel(String label) {
		// A null label becomes an empty Optional.
		this.label = Optional.ofNullable(label);
		return this;
	}

	@Override
	public void go() {
		// Without a browser no shot is taken, and the label is dropped as well.
		if (BrowserController.isInitialized()) {
			WebDriver wd = BrowserController.get().driver();

			coordsProvider.ofElements(wd, ignoredElements).stream().forEach(ashot::addIgnoredArea);

			// A locator that throws NoSuchElementException is logged and skipped, and the other
			// locators still add their matches.
			locators.stream().forEach(loc -> {
				try {
					elements.addAll(wd.findElements(loc));
				} catch (NoSuchElementException e) {
					log.warn("Failed to find elements during sampling", e);
				}
			});

			// With no elements, AShot shoots the page under the current strategy. Otherwise it
			// shoots only the listed elements.
			screenshotConsumer.accept(Optional.of(elements.isEmpty() ? ashot.takeScreenshot(wd) : ashot.takeScreenshot(wd, elements)), label);
		} else {
			screenshotConsumer.accept(Optional.empty(), Optional.empty());
		}
	}
}
