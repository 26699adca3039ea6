/*
 * Extends the table asset list so that an asset name that parses as an integer selects a row cell
 * by its position instead of by its column header. Each row gets an anonymous asset list whose
 * locator builder tries the numeric path first and falls back to the inherited header-based path.
 * Reading values then merges each row's asset values into the table's own row data.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;
import com.belvodex.istf.webdriver.controls.composite.table.Row;

import java.util.List;

import org.openqa.selenium.By;

/**
 * Table asset list whose assets can also be addressed by a numeric cell index within the row
 * instead of a column header.
 */
public class IndexedTableAssetList extends TableAssetList {

	/**
	 * Format template for the positional cell, filled with the parsed asset index. The
	 * control-specific suffix from assetControls is appended after it.
	 */
	protected String indexedLocator = "/td[%d]";

	public IndexedTableAssetList(By locator, Class<? extends MetaData> metaDataClass) {
		this(null, locator, metaDataClass);
	}

	public IndexedTableAssetList(BaseElement<?, ?> parent, By locator, Class<? extends MetaData> metaDataClass) {
		super(parent, locator, metaDataClass);
	}

	@Override
	protected AssetList createAssetList(Row row) {
		AssetList al = new AssetList(row, By.xpath("."), metaDataClass) {

			@SuppressWarnings("unchecked")
			@Override
			protected By buildControlLocator(String assetName, Class<? extends BaseElement<?, ?>> controlClass, boolean hasParent) {
				// A control class absent from assetControls yields a null locator here, and the
				// header lookup is never tried.
				if (assetControls.containsKey(controlClass)) {
					try {
						int index = Integer.parseInt(assetName);
						// Example: asset name "3" with hasParent true builds "." plus "/td[3]"
						// plus the control suffix. The leading dot keeps the search inside the
						// row.
						return ByT.xpath((hasParent ? "." : "") + indexedLocator + assetControls.get(controlClass)).format(index);
					} catch (NumberFormatException e) {
						return super.buildControlLocator(assetName, controlClass, hasParent);
					}
				}
				return null;
			}
		};
		al.overrideLocators(assetLocator, warningLocator, requiredLabelLocator);
		if (configurationName != null) {
			al.applyConfiguration(configurationName);
		}
		return al;
	}

	@Override
	protected List<TestData> getRawValue() {
		List<TestData> retValue = table.getValue();
		List<Row> rows = table.getRows();
		for (int i = 0; i < retValue.size(); i++) {
			// Differs from the parent only in applying mask("") to the row data before the row's
			// asset values are merged in and links are resolved.
			retValue.set(i, retValue.get(i).mask("").adjust(createAssetList(rows.get(i)).getValue()).resolveLinks());
		}
		return retValue;
	}

}
