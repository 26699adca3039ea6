/*
 * Drives a pagination widget on a web page through locators that subclasses supply: links for the
 * first, previous, next, last and numbered pages, a current-page marker, and an optional page-size
 * select. The element's value is the current page number, so setting a value navigates to that
 * page. Walking through pages goes through iterator and stream. They first jump to the first page
 * and then click next while hasNextPage holds, so the browser is left on whatever page the
 * consumer stopped at.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * Pagination control for web pages.
 */
public abstract class Pagination extends BaseElement<Integer, Integer> {

	protected Pagination(By locator) {
		this(locator, Waiters.DEFAULT);
	}
	
	protected Pagination(By locator, Waiter waiter) {
		this(null, locator, waiter);
	}
	
	protected Pagination(BaseElement<?, ?> parent, By locator, Waiter waiter) {
		super(parent, locator, waiter);
	}
	
	@Override 
	public TestData.Type testDataType() {
		return TestData.Type.STRING;
	}
	
	@Override
	protected Integer normalize(Object rawValue) {
		// Page numbers are read as text, so a value that is not numeric makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(rawValue.toString());
	}
	
	@Override
	protected void setRawValue(Integer value) {
		goToPage(value.intValue());
	}
	
	@Override
	protected Integer getRawValue() {
		return getCurrentPage();
	}
	
	@Override 
	public void fill(TestData td) {
		// Nothing happens when the test data has no entry under this element's name, and the
		// current page stays as it is.
		if (td.containsKey(name)) {
			setValue(Integer.parseInt(td.getValue(name)));
		}
	}
	
	protected abstract By getFirstLinkLocator();
	
	protected abstract By getPreviousLinkLocator();
	
	protected abstract By getNextLinkLocator();
	
	protected abstract By getLastLinkLocator();
	
	protected abstract ByT getNthLinkLocator();
	
	protected abstract By getCurrentPageLocator();
	
	protected abstract Optional<By> getPageSizeSelectorLocator();
	
	protected WebElement getChildElement(By pageLocator) {
		return getWebElement().findElement(pageLocator);
	}
	
	protected Optional<Select> getSelector() {
		return getPageSizeSelectorLocator().map(loc -> new Select(getChildElement(loc)));
	}
	
	/**
	 * A missing or hidden link leaves the current page unchanged without any error; a shown link
	 * that fails to navigate throws IstfException.
	 */
	protected void goToPage(By pageLocator) {
		try {
			ensureVisible();
			getChildElement(pageLocator).click();
			waiter.go();
		} catch (WebDriverException e) {
			// After a failure, the outcome depends on whether the link is displayed. A missing or
			// hidden link is ignored quietly, while a displayed link that could not be used is
			// reported.
			if (hasChildElement(pageLocator)) {
				throw new IstfException("Failed to navigate by " + pageLocator, e);
			}
		}
	}
	
	protected boolean hasChildElement(By pageLocator) {
		try {
			return getChildElement(pageLocator).isDisplayed();
		} catch (WebDriverException e) {
			return false;
		}
	}
	
	public void goToFirstPage() {
		goToPage(getFirstLinkLocator());
	}
	
	public void goToPreviousPage() {
		goToPage(getPreviousLinkLocator());
	}
	
	public void goToNextPage() {
		goToPage(getNextLinkLocator());
	}
	
	public void goToLastPage() {
		goToPage(getLastLinkLocator());
	}
	
	public void goToPage(int number) {
		// Staying on the current page needs no link. For example, on page 3 goToPage(3) does
		// nothing, but goToPage(7) throws if no link for page 7 is displayed.
		if (getCurrentPage() != number) {
			By pageLocator = getNthLinkLocator().format(number);
			if (hasChildElement(pageLocator)) {
				goToPage(pageLocator);
			} else {
				throw new IstfException(String.format("Failed to navigate to page %d", number));
			}
		}
	}
	
	public boolean hasPreviousPage() {
		// Both the numbered neighbour link and the previous link must be displayed. On page 1 this
		// looks for a link to page 0.
		By pageLocator = getNthLinkLocator().format(getCurrentPage() - 1);
		return hasChildElement(pageLocator) && hasChildElement(getPreviousLinkLocator());
	}
	
	public boolean hasNextPage() {
		By pageLocator = getNthLinkLocator().format(getCurrentPage() + 1);
		return hasChildElement(pageLocator) && hasChildElement(getNextLinkLocator());
	}
	
	public boolean hasPageSizeSelector() {
		return getPageSizeSelectorLocator().map(this::hasChildElement).orElse(false);
	}
	
	public int getCurrentPage() {
		try {
			final String text = getChildElement(getCurrentPageLocator()).getText();
			return Integer.parseInt(text);
		} catch (NoSuchElementException e) {
			return 1;
		}
	}
	
	public void setPageSize(int pageSize) {
		getSelector()
			.orElseThrow(() -> { 
				throw new UnsupportedOperationException(
						"Page size selection is not supported in this implementation of Pagination");
			})
			.selectByVisibleText(String.valueOf(pageSize));
	}

	/**
	 * Returns -1 when the pagination has no page-size selector.
	 */
	public int getPageSize() {
		return getSelector()
				.map(s -> Integer.parseInt(s.getFirstSelectedOption().getText()))
				.orElse(-1);
	}
	
	public List<Integer> getAllSizes() {
		return getSelector()
				.map(s -> s.getOptions()
						.stream()
						.map(o -> Integer.parseInt(o.getText()))
						.collect(Collectors.toList()))
				.orElse(new ArrayList<>());
	}

	public void setMinPageSize() {
		getSelector()
			.orElseThrow(() -> {
				throw new UnsupportedOperationException(
						"Page size selection is not supported in this implementation of Pagination");
			})
			.selectByIndex(0);
	}
	
	public void setMaxPageSize() {
		Select s = getSelector()
				.orElseThrow(() -> {
					throw new UnsupportedOperationException(
							"Page size selection is not supported in this implementation of Pagination");
				});
		int size = s.getOptions().size();
		s.selectByIndex(size - 1);
	}
	
	public int getPageCount() {
		// Finding the count has a side effect: the table is left on the last page.
		goToLastPage();
		return getCurrentPage();
	}
	
	/**
	 * Returns an iterator over pages.
	 */
	protected Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			// Before the first call to next, hasNext is always true, so a stream always yields at
			// least one page. The first call goes to the first page whatever the starting page
			// was.
			private boolean started = false;
			@Override
			public boolean hasNext() {
				return started ? hasNextPage() : true;
			}

			@Override
			public Integer next() {
				if (started) {
					goToNextPage();
				} else {
					goToFirstPage();
					started = true;
				}
				return getCurrentPage();
			}
			
		};
	}
	
	/**
	 * Returns a stream over pages.
	 */
	public Stream<Integer> stream() {
		Iterable<Integer> iterable = () -> iterator();
		// The stream is sequential and lazy, so pages are clicked only as elements are consumed.
		// Short-circuiting operations such as findFirst stop the navigation early.
		return StreamSupport.stream(iterable.spliterator(), false);
	}
	
}
