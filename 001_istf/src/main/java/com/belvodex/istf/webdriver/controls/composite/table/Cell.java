/*
 * Represents one table cell as a static element that supports named configurations and can read a
 * hover hint. getHintValue makes the cell visible, moves the mouse onto the hint trigger inside
 * the cell, waits for the hint to appear anywhere on the page, and returns its text. The hint
 * locators start from class-level defaults that the static configurator may replace, and instance
 * configuration can override them again.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.HasConfiguration;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.BrowserController;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.LocatorHelpers;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.collection.Controls;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Cell extends StaticElement implements HasConfiguration {

  /**
   * Starts with //, so the hint popup is searched from the document root rather than from the
   * cell.
   */
  @ClassConfigurator.Configurable
  private static By cellHintLocatorDefault = By.xpath("//span[contains(@class, 'rf-tt')][contains(@style, 'inline')]/span/span");
  @ClassConfigurator.Configurable
  private static By cellHintTriggerLocatorDefault = By.xpath("./span[not(" + LocatorHelpers.STYLE_DISPLAY_NONE + ")]");

  static {
    // Static initialization runs before any instance exists, so the instance fields below copy the
    // configured defaults.
    ClassConfigurator configurator = new ClassConfigurator(Cell.class);
    configurator.applyConfiguration();
  }

  @ClassConfigurator.Configurable
  private By cellHintLocator = cellHintLocatorDefault;
  @ClassConfigurator.Configurable
  private By cellHintTriggerLocator = cellHintTriggerLocatorDefault;
  /**
   * Instance configurator bound to this cell, used by applyConfiguration to override the instance
   * hint locators.
   */
  private ClassConfigurator config = new ClassConfigurator(this);

  public final Controls controls = new Controls(this);

  public Cell(BaseElement<?, ?> parent, By locator) {
    super(parent, locator);
  }

  @Override
  public Cell applyConfiguration(String configurationName) {
    super.applyConfiguration(configurationName);
    // The parent's configuration is applied first, then this cell's own configurable fields.
    return (Cell) config.applyConfiguration(configurationName);
  }

  public String getHintValue() {
    try {
      // Visibility is ensured first so that the mouse move targets an on-screen element.
      ensureVisible();
      WebDriver driver = BrowserController.get().driver();
      Actions action = new Actions(driver);
      action.moveToElement(getWebElement().findElement(cellHintTriggerLocator)).build().perform();
      // This WebDriverWait constructor takes seconds, hence WAIT_TIMEOUT / 1000.
      WebElement hint = new WebDriverWait(driver, WAIT_TIMEOUT / 1000)
          .until(ExpectedConditions.visibilityOfElementLocated(cellHintLocator));
      return hint.getText();
    } catch (Exception e) {
      throw new IstfException("Can't get hint value from cell " + cellHintLocator, e);
    }
  }

  @Override
  public void click() {
    super.click();
  }

  @Override
  public void click(Waiter waiter) {
    super.click(waiter);
  }

}
