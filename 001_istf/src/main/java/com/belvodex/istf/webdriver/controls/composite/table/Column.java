/*
 * Represents a table column as the cells matched by a per-row XPath evaluated from the enclosing
 * table. Its cell and sibling paths are configurable, and applying a configuration also decides
 * whether its cells get configured.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;

import org.openqa.selenium.By;

public class Column extends AbstractSlice implements HasConfiguration {

  private ClassConfigurator config;
  private String xpathLocator;

  /**
   * getIndex counts these to give the column's 1-based position among its td siblings.
   */
  @ClassConfigurator.Configurable private String siblings = "./preceding-sibling::td";
  @ClassConfigurator.Configurable
  protected String parentTable = "./ancestor::table[1]/";

  static {
    ClassConfigurator configurator = new ClassConfigurator(Column.class);
    configurator.applyConfiguration();
  }

  Column(Table parent, String xpathLocator) {
    super(parent, By.xpath(xpathLocator));
    this.xpathLocator = xpathLocator;
    config = new ClassConfigurator(this);
  }

  @Override
  public Column applyConfiguration(String configurationName) {
    super.applyConfiguration(configurationName);
    processConfiguration(configurationName);
    return (Column) config.applyConfiguration(configurationName);
  }

  @Override
  protected String getCellsLocator() {
    // Climbs to the nearest table and applies the stored XPath there. The parentheses make an
    // appended [n] index the whole result set, so [2] picks the second matching cell across rows.
    return "(" + parentTable + xpathLocator + ")";
  }

  @Override
  protected String getSiblingLocator() {
    return siblings;
  }

}
