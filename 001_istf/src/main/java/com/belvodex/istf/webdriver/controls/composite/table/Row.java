package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.exceptions.IstfException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The row of the table.
 */
public class Row extends AbstractSlice implements HasConfiguration {
	
	private ClassConfigurator config;
	private Header header;
	
	static {
		// The static block applies class-level configuration once, before any instance is built.
		ClassConfigurator configurator = new ClassConfigurator(Row.class);
		configurator.applyConfiguration();
	}
	
	@ClassConfigurator.Configurable private String siblings = "./preceding-sibling::tr";
	@ClassConfigurator.Configurable private String cells = "./td";
	
	Row(Table parent, By locator) {
		super(parent, locator);
		this.config = new ClassConfigurator(this);
		// The header is captured at construction, so column-name lookups use the parent table's
		// header object.
		this.header = parent.getHeader();
	}

	@Override
	public Row applyConfiguration(String configurationName) {
		super.applyConfiguration(configurationName);
		processConfiguration(configurationName);
		// The superclass and this row's own configuration are applied first, and then the instance
		// configurator's result is returned.
		return (Row) config.applyConfiguration(configurationName);
	}

	@Override
	protected String getCellsLocator() {
		return cells;
	}

	@Override
	protected String getSiblingLocator() {
		return siblings;
	}
	
	public Cell getCell(String tableColumnName) {
		return getCell(header.getColumnIndex(tableColumnName));
	}
	
	/**
	 * Returns cell index-value pairs from row, failing on duplicate column indices.
	 */
	public Map<Integer, String> getPartialValueByIndex(List<Integer> desiredColumns) {
		try {
			// A LinkedHashMap keeps the requested column order in the result; a repeated index
			// fails and is rewrapped as an IstfException that names the row.
			return desiredColumns.stream()
					.collect(Collectors.toMap(
							Function.identity(), 
							col -> getCell(col.intValue()).getValue(), 
							(u, v) -> {
								throw new IllegalStateException("Duplicate column " + u);
							},
							LinkedHashMap::new
							));			
		} catch (Exception e) {
			throw new IstfException(String.format("Cannot get partial value of row %1$s", this), e);
		}
	}
	/**
	 * Returns header-value pairs from the row.
	 * Used as a helper method in excluding and partial methods. Accepts a list of headers and column indices that
	 * both must match, returns a map where keys are headers and values are content of the mapped cells.
	 * @param desiredColumns columns contained in this row that will be returned.
	 * @param desiredColIndices positions of the columns. Should be calculated using the header.
	 */
	private Map<String, String> getPartialValue(List<String> desiredColumns, List<Integer> desiredColIndices) {
		Map<Integer, String> colValues = getPartialValueByIndex(desiredColIndices);

		Map<String, String> retMap = new LinkedHashMap<>();
		for (int i = 0; i < desiredColumns.size(); i++) {
			// The names and indices lists are paired by position, so they must be the same length
			// and in the same order.
			retMap.put(desiredColumns.get(i), colValues.get(desiredColIndices.get(i)));
		}
		return retMap;
	}
	
	/**
	 * Returns partial key-value pairs from the row.
	 * @param desiredColumns columns contained in this row.
	 */
	public Map<String, String> getPartialValue(List<String> desiredColumns) {
		List<Integer> desiredColIndices = header.getColumnIndices(desiredColumns);
		return getPartialValue(desiredColumns, desiredColIndices);
	}
	
	/**
	 * Returns partial key-value pairs from the row. Uses {@link #getPartialValue(List)} implementation.
	 * @param desiredColumns columns contained in this row.
	 */
	public Map<String, String> getPartialValue(String... desiredColumns) {
		return getPartialValue(Arrays.asList(desiredColumns));
	}
	
	/**
	 * Returns key-value pairs from the row skipping listed columns.
	 * @param columnsToSkip columns to exclude from the result.
	 */
	public Map<String, String> getPartialValueExcept(List<String> columnsToSkip) {
		List<String> actualColumns = header.getValue();
		List<String> desiredColumns = actualColumns.stream()
				.filter(col -> !columnsToSkip.contains(col))
				.collect(Collectors.toList());
		List<Integer> desiredColIndices = desiredColumns.stream()
				.map(col -> actualColumns.indexOf(col) + 1)
				.collect(Collectors.toList());
		return getPartialValue(desiredColumns, desiredColIndices);
	}
	
	/**
	 * Returns key-value pairs from the row skipping listed columns. Uses {@link #getPartialValueExcept(List)} implementation.
	 * @param columnsToSkip columns to exclude from the result.
	 */
	public Map<String, String> getPartialValueExcept(String... columnsToSkip) {
		return getPartialValueExcept(Arrays.asList(columnsToSkip));
	}
}
