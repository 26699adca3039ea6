/*
 * Represents a table's header row as a slice whose cells are th elements, and maps column names to
 * 1-based positions. Each name lookup reads the current header texts from the page, so positions
 * reflect the live table.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.exceptions.IstfException;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

public class Header extends AbstractSlice implements HasConfiguration {

  private ClassConfigurator config;

  @ClassConfigurator.Configurable
  private String siblings = "./preceding-sibling::tr";
  @ClassConfigurator.Configurable
  protected String headers = ".//th";

  static {
    ClassConfigurator configurator = new ClassConfigurator(Header.class);
    configurator.applyConfiguration();
  }

  Header(Table parent, By locator) {
    super(parent, locator);
    config = new ClassConfigurator(this);
  }

  @Override
  public Header applyConfiguration(String configurationName) {
    super.applyConfiguration(configurationName);
    processConfiguration(configurationName);
    return (Header) config.applyConfiguration(configurationName);
  }

  @Override
  protected String getCellsLocator() {
    return headers;
  }

  public int getColumnIndex(String columnName) {
    List<String> actualColumns = getValue();
    // Matching is exact text equality, and duplicate names resolve to the first match.
    int index = actualColumns.indexOf(columnName);
    if (index >= 0) {
      // XPath indexes start with 1
      return index + 1;
    }
    // A missing name fails with the list of actual header texts.
    throw new IstfException(String.format("Column %1$s was not found in the table. Actual columns: %2$s", columnName, actualColumns));
  }

  public List<Integer> getColumnIndices(List<String> desiredColumns) {
    List<String> actualColumns = getValue();
    // Example: actual [Id, Name, Date] with desired [Date, Id] gives [3, 1], in the desired order.
    // If any name is missing, an IllegalArgumentException is thrown instead of an IstfException.
    if (actualColumns.containsAll(desiredColumns)) {
      return desiredColumns.stream()
              .map(col -> actualColumns.indexOf(col) + 1)
              .collect(Collectors.toList());
    }
    throw new IllegalArgumentException(String.format("Some columns from %1$s were not found in the table. Actual columns: %2$s", desiredColumns, actualColumns));
  }

  public Cell getCell(String tableColumnName) {
    // The name is resolved to its 1-based index first, then the cell at that index is built.
    return getCell(getColumnIndex(tableColumnName));
  }

  @Override
  protected String getSiblingLocator() {
    return siblings;
  }
}
