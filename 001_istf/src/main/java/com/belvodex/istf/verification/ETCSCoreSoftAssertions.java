/*
 * Soft-assertion object that hands out AssertJ proxies for the framework's custom assert classes.
 * Checks made through these proxies are collected in this object rather than thrown at once. The
 * collector hook inherited from ScreenCapturingErrorCollector can screenshot each collected
 * failure. assertAll, or close at the end of a try-with-resources block, turns the collected
 * failures into one CustomSoftAssertionError that carries the dependent flag.
 */
package com.belvodex.istf.verification;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.verification.assertions.controls.AssetListAssert;
import com.belvodex.istf.verification.assertions.controls.BaseElementAssert;
import com.belvodex.istf.verification.assertions.controls.ListBoxAssert;
import com.belvodex.istf.verification.assertions.controls.NamedTableAssert;
import com.belvodex.istf.verification.assertions.controls.SelectableStringElementAssert;
import com.belvodex.istf.verification.assertions.controls.StringElementAssert;
import com.belvodex.istf.verification.assertions.controls.TableAssert;
import com.belvodex.istf.verification.assertions.controls.TableRowAssert;
import com.belvodex.istf.verification.assertions.controls.TableSliceAssert;
import com.belvodex.istf.verification.assertions.misc.TestDataAssert;
import com.belvodex.istf.verification.assertions.rest.WSResponseAssert;
import com.belvodex.istf.webdriver.controls.AbstractEditableStringElement;
import com.belvodex.istf.webdriver.controls.AbstractStringElement;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.ListBox;
import com.belvodex.istf.webdriver.controls.Named;
import com.belvodex.istf.webdriver.controls.SelectableElement;
import com.belvodex.istf.webdriver.controls.composite.assets.AssetList;
import com.belvodex.istf.webdriver.controls.composite.table.AbstractSlice;
import com.belvodex.istf.webdriver.controls.composite.table.NamedTable;
import com.belvodex.istf.webdriver.controls.composite.table.Row;
import com.belvodex.istf.webdriver.controls.composite.table.Table;

import java.util.List;

import javax.ws.rs.core.Response;

import org.assertj.core.api.AbstractSoftAssertions;
import org.assertj.core.api.StandardSoftAssertionsProvider;

public class ETCSCoreSoftAssertions
		extends AbstractSoftAssertions
		implements StandardSoftAssertionsProvider, ScreenCapturingErrorCollector, AutoCloseable {
	/**
	 * False unless setDependent is called, as SoftAssertionHelper does before the assertions run;
	 * it is only passed on to the thrown error.
	 */
	private boolean isDependentAssertions;

	public void setDependent(boolean isDependentAssertions) {
		this.isDependentAssertions = isDependentAssertions;
	}

	/**
	 * Narrows the throws clause so try-with-resources callers need not handle a checked exception.
	 */
	@Override
	public void close() throws CustomSoftAssertionError {
		assertAll();
	}

	/**
	 * Returns normally when nothing was collected. Collected errors are not cleared, so a second
	 * call throws again with the same errors.
	 */
	public void assertAll() {
		List<AssertionError> errors = assertionErrorsCollected();
		if(!errors.isEmpty()) {
			throw new CustomSoftAssertionError(isDependentAssertions, errors);
		}
	}

	/**
	 * Each overload passes AssertJ's proxy the assert class, the actual value's class and the
	 * value. The returned assert records failures in this object instead of throwing.
	 */
	public <O, E extends BaseElement<?, O>> BaseElementAssert<O, E> assertThat(E actual) {
		return proxy(BaseElementAssert.class, BaseElement.class, actual);
	}

	public <S extends StringElementAssert<S, E>, E extends AbstractStringElement<?>> StringElementAssert<S, E> assertThat(E actual) {
		return proxy(StringElementAssert.class, AbstractStringElement.class, actual);
	}

	/**
	 * The class token names only AbstractEditableStringElement; the selectable bound is enforced
	 * at compile time by E.
	 */
	public <S extends SelectableStringElementAssert<S, E>, E extends AbstractEditableStringElement & SelectableElement<String>> SelectableStringElementAssert<S, E> assertThat(E actual) {
		return proxy(SelectableStringElementAssert.class, AbstractEditableStringElement.class, actual);
	}

	public ListBoxAssert assertThat(ListBox actual) {
		return proxy(ListBoxAssert.class, ListBox.class, actual);
	}

	public TableAssert assertThat(Table actual) {
		return proxy(TableAssert.class, Table.class, actual);
	}

	public <E extends Enum<E> & Named> NamedTableAssert<E> assertThat(NamedTable<E> actual) {
		return proxy(NamedTableAssert.class, NamedTable.class, actual);
	}

	public <S extends TableSliceAssert<S, E>, E extends AbstractSlice> TableSliceAssert<S, E> assertThat(E actual) {
		return proxy(TableSliceAssert.class, AbstractSlice.class, actual);
	}

	public TableRowAssert assertThat(Row actual) {
		return proxy(TableRowAssert.class, Row.class, actual);
	}

	public AssetListAssert assertThat(AssetList actual) {
		return proxy(AssetListAssert.class, AssetList.class, actual);
	}

	public WSResponseAssert assertThat(Response actual) {
		return proxy(WSResponseAssert.class, Response.class, actual);
	}

	public TestDataAssert assertThat(TestData actual) {
		return proxy(TestDataAssert.class, TestData.class, actual);
	}
}
