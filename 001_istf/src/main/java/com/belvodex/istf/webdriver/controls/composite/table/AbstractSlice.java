/*
 * Shared base for a table row, column or header viewed as a list of cell texts. Subclasses supply
 * two XPath fragments, one selecting the slice's cells and one selecting its preceding siblings.
 * From these the base reads values, builds 1-based Cell locators, counts cells, computes the
 * slice's own position, and searches cells by predicate, exact text or regex. Cell creation and
 * text extraction come from configurable strategies, and processConfiguration decides whether
 * cells receive the same named configuration. The slice is read-only: setting a value throws.
 */
package com.belvodex.istf.webdriver.controls.composite.table;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.AbstractStringListElement;
import com.belvodex.istf.webdriver.controls.strategies.impl.DefaultGetTextStrategy;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

public abstract class AbstractSlice extends AbstractStringListElement {
  /**
   * Set by processConfiguration only when ClassConfigurator reports a Cell configuration with the
   * given name, so cells are configured only then.
   */
  private boolean applyConfigurationToCells = false;
  private String appliedConfiguration;

  @ClassConfigurator.Configurable(byClassName = true)
  private Function<WebElement, String> getValueStrategy = new DefaultGetTextStrategy();
  @ClassConfigurator.Configurable(byClassName = true)
  private BiFunction<AbstractSlice, By, Cell> cellProducer = (slice, cellLocator) -> new Cell(slice, cellLocator);

  static {
    ClassConfigurator configurator = new ClassConfigurator(AbstractSlice.class);
    configurator.applyConfiguration();
  }

  AbstractSlice(Table parent, By locator) {
    super(parent, locator, Waiters.NONE);
  }

  protected abstract String getCellsLocator();

  protected abstract String getSiblingLocator();

  protected void processConfiguration(String configurationName) {
    applyConfigurationToCells = configurationName != null && new ClassConfigurator(Cell.class).isConfigurationExist(configurationName, true);
    appliedConfiguration = configurationName;
  }

  protected Cell configureCell(Cell cell) {
    if (applyConfigurationToCells) {
      cell.applyConfiguration(appliedConfiguration);
    }
    return cell;
  }

  @Override
  protected void setRawValue(List<String> value) {
    throw new UnsupportedOperationException("Setting row value is not supported");
  }

  @Override
  protected void ensureVisible() {
  }

  @Override
  protected List<String> getRawValue() {
    // Each cell's text comes from getValueStrategy. A missing slice gives an empty list.
    return getCellElements().stream().map(getValueStrategy).collect(Collectors.toList());
  }

  @Override
  protected void ensureInteractive() {
  }

  public Cell getCell(int index) {
    // The index is 1-based as in XPath, so index 2 appends [2] to the cells locator. The cell is
    // not checked for existence here.
    return configureCell(cellProducer.apply(this, ByT.xpath(getCellsLocator() + "[%s]").format(index)));
  }

  public int getCellsCount() {
    return getCellElements().size();
  }

  protected Stream<Cell> getCells() {
    // Starts at 1 to match XPath positions, and an empty slice gives an empty stream. The cell
    // count is read once, when the stream is built.
    return IntStream.rangeClosed(1, getCellsCount()).mapToObj(this::getCell);
  }

  protected List<WebElement> getCellElements() {
    WebElement we;
    try {
      we = getWebElement();
    } catch (NoSuchElementException e) {
      // Return empty value if the slice is not present
      return new ArrayList<>();
    }
    // Cells are searched from the slice element, so the cells locator must be relative to it or,
    // as in Column, climb to the table.
    return we.findElements(By.xpath(getCellsLocator()));
  }

  public int getIndex() {
    // Position equals the number of preceding siblings plus one, so two earlier siblings give 3.
    // Unlike getCellElements, this throws if the slice is absent.
    return getWebElement().findElements(By.xpath(getSiblingLocator())).size() + 1;
  }

  protected Optional<Pair<Cell, Long>> findCellIndexPair(Predicate<Cell> cellPredicate) {
    // mapWithIndex numbers cells from 0. findFirst stops at the first match, and each test reads a
    // cell from the page.
    return Streams.mapWithIndex(getCells(), (cell, index) -> Pair.of(cell, Long.valueOf(index)))
            .filter(pair -> cellPredicate.test(pair.getLeft()))
            .findFirst();
  }

  public Optional<Cell> findCell(Predicate<Cell> cellPredicate) {
    return findCellIndexPair(cellPredicate).map(Pair::getLeft);
  }

  public Optional<Cell> findCell(String cellValue) {
    return findCell(cell -> cell.getValue().equals(cellValue));
  }

  public Optional<Cell> findCell(Pattern cellRegex) {
    return findCell(cell -> cellRegex.matcher(cell.getValue()).matches());
  }

  public int findCellIndex(Predicate<Cell> cellPredicate) {
    // Converts the 0-based stream index to a 1-based one; -1 means no cell matched.
    return findCellIndexPair(cellPredicate).map(pair -> pair.getRight().intValue() + 1).orElse(-1);
  }

  public int findCellIndex(String cellValue) {
    return findCellIndex(cell -> cell.getValue().equals(cellValue));
  }

  public int findCellIndex(Pattern cellRegex) {
    return findCellIndex(cell -> cellRegex.matcher(cell.getValue()).matches());
  }
}
