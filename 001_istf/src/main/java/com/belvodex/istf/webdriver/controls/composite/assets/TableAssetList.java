/*
 * Drives a table whose rows are each treated as an asset list. Metadata labels name the columns to
 * fill or read, and every other key in a row's test data becomes a query that finds the row.
 * Writing walks the given rows, finds the first table row matching each query, and sets the values
 * on an asset list for that row. Reading takes the table's own row values and overlays each row's
 * asset values in order. Row asset lists are built fresh on each call and share the locator
 * overrides and configuration name held here.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.NormalizeValueHelpers;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.AssetDescriptor;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;
import com.belvodex.istf.webdriver.controls.composite.table.Row;
import com.belvodex.istf.webdriver.controls.composite.table.Table;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a {@link Table} whose rows are handled as {@link AssetList}s built from a metadata class.
 * Each asset label of the metadata class marks a table column; other keys of a row's test data are used
 * as a query to find the row.
 */
public class TableAssetList extends AbstractContainer<List<TestData>, List<TestData>> {

	private static final Logger log = LoggerFactory.getLogger(TableAssetList.class);

	/**
	 * Field initializers run after the super constructor, so parent and locator are already set
	 * when createTable is called.
	 */
	protected final Table table = createTable();
	protected final Set<String> assetListColumns;
	protected String configurationName;

	public TableAssetList(By locator, Class<? extends MetaData> metaDataClass) {
		this(null, locator, metaDataClass);
	}

	public TableAssetList(BaseElement<?, ?> parent, By locator, Class<? extends MetaData> metaDataClass) {
		super(parent, locator, metaDataClass);
		// The LinkedHashSet keeps the metadata label order. These labels are the keys excluded
		// from row queries.
		assetListColumns = MetaData.getAssets(metaDataClass).stream().map(AssetDescriptor::getLabel).collect(Collectors.toCollection(LinkedHashSet::new));
		// Finds the cell by counting the header cells before the one whose text equals the asset
		// name; %1$s takes the name. Adding 1 turns the count into a 1-based td index, so a header
		// in third position, with two preceding th, gives td[3].
		assetLocator = "/td[count(//table/thead/tr/th[.=%1$s]/preceding-sibling::th)+1]";
		// Warning and required-label lookups point at a "nonesuch" element rather than at anything
		// in the row.
		warningLocator = "/nonesuch";
		requiredLabelLocator = "/nonesuch";
	}

	@Override
	public TableAssetList applyConfiguration(String configurationName) {
		this.configurationName = configurationName;
		super.applyConfiguration(configurationName);
		// The configuration is also passed to the table, and the stored name is used for row asset
		// lists created later.
		table.applyConfiguration(configurationName);
		return this;
	}

	protected Table createTable() {
		return new Table(parent, locator);
	}

	public Table getTable() {
		return table;
	}

	protected AssetList createAssetList(Row row) {
		// The row is the parent and "." is the list's own locator, so asset XPaths resolve from
		// the row element.
		AssetList al = new AssetList(row, By.xpath("."), metaDataClass);
		al.overrideLocators(assetLocator, warningLocator, requiredLabelLocator);
		if (configurationName != null) {
			al.applyConfiguration(configurationName);
		}
		return al;
	}

	@Override
	public TestData.Type testDataType() {
		return TestData.Type.LIST_TESTDATA;
	}

	@Override
	protected List<TestData> normalize(Object rawValue) {
		return NormalizeValueHelpers.testDataListValue(rawValue);
	}

	@Override
	protected void setRawValue(List<TestData> value) {
		for (TestData td : value) {
			// Example: with asset columns {Amount} and row data {Name: A, Amount: 5}, the query is
			// {Name: A}, and Amount is then set in the row found. Collectors.toMap rejects null
			// values, so each non-asset key needs a value.
			Map<String, String> rowQuery = td.getKeys().stream().filter(s -> !assetListColumns.contains(s)).collect(Collectors.toMap(Function.identity(), s -> td.getValue(s)));
			List<Row> matchingRows = table.getRows(rowQuery);
			int numFound = matchingRows.size();
			// Several matches are only logged, and the first row is used. No match throws, so the
			// remaining rows are not processed.
			if (numFound > 0) {
				if (numFound > 1) {
					log.debug("More than one row was found by specified query: " + rowQuery + ". First matching row will be used.");
				}
				// The row data is passed whole, including the query keys.
				createAssetList(matchingRows.get(0)).setValue(td);
			} else {
				throw new IstfException("No matching row found for query " + rowQuery);
			}
		}
	}

	@Override
	protected List<TestData> getRawValue() {
		List<TestData> retValue = table.getValue();
		List<Row> rows = table.getRows();
		// Depends on getValue and getRows returning the same rows in the same order. Row i's data
		// is adjusted with row i's asset values.
		for (int i = 0; i < retValue.size(); i++) {
			retValue.set(i, retValue.get(i).adjust(createAssetList(rows.get(i)).getValue()).resolveLinks());
		}
		return retValue;
	}

	@Override
	public void fill(TestData td) {
		// Nothing is filled when the test data lacks this control's name; otherwise the nested
		// list under that name is written.
		if (td.containsKey(name)) {
			setValue(td.getTestDataList(name));
		}
	}

}
