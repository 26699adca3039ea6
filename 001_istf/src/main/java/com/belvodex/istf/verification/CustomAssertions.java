/*
 * Extends AssertJ's Assertions with static assertThat overloads for framework UI controls, table
 * parts, asset lists, JAX-RS responses and test data. A static import of this class exposes both
 * the standard AssertJ overloads and these. Each overload only wraps the actual value in its
 * matching assert class. That assert fails at once on the first broken check, unlike the
 * collecting proxies in ETCSCoreSoftAssertions.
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

import javax.ws.rs.core.Response;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;

public class CustomAssertions extends Assertions {
	/**
	 * General overload for any BaseElement; O, the element's value type, is carried into the
	 * assert so value checks are typed.
	 */
	public static <S extends AbstractAssert<S, E>, O, E extends BaseElement<?, O>> BaseElementAssert<O, E> assertThat(E actual) {
		return new BaseElementAssert<>(actual);
	}

	/**
	 * Matches elements derived from AbstractStringElement and returns the string-specific assert.
	 */
	public static <S extends StringElementAssert<S, E>, E extends AbstractStringElement<?>> StringElementAssert<S, E> assertThat(E actual) {
		return new StringElementAssert<>(actual);
	}

	/**
	 * E must be both an editable string element and selectable by String, so only controls having
	 * both capabilities match this overload.
	 */
	public static <S extends SelectableStringElementAssert<S, E>, E extends AbstractEditableStringElement & SelectableElement<String>> SelectableStringElementAssert<S, E> assertThat(E actual) {
		return new SelectableStringElementAssert<>(actual);
	}

	public static ListBoxAssert assertThat(ListBox actual) {
		return new ListBoxAssert(actual);
	}

	public static TableAssert assertThat(Table actual) {
		return new TableAssert(actual);
	}

	/**
	 * Column keys of the named table must be enum constants that also implement Named.
	 */
	public static <E extends Enum<E> & Named> NamedTableAssert<E> assertThat(NamedTable<E> actual) {
		return new NamedTableAssert<>(actual);
	}

	/**
	 * Matches any table slice type derived from AbstractSlice.
	 */
	public static <S extends TableSliceAssert<S, E>, E extends AbstractSlice> TableSliceAssert<S, E> assertThat(E actual) {
		return new TableSliceAssert<>(actual);
	}

	public static TableRowAssert assertThat(Row actual) {
		return new TableRowAssert(actual);
	}

	public static AssetListAssert assertThat(AssetList actual) {
		return new AssetListAssert(actual);
	}

	/**
	 * Accepts a JAX-RS response, letting REST tests use the same assertThat entry point as UI
	 * tests.
	 */
	public static WSResponseAssert assertThat(Response actual) {
		return new WSResponseAssert(actual);
	}

	public static TestDataAssert assertThat(TestData actual) {
		return new TestDataAssert(actual);
	}
}
