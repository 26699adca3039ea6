/*
 * Models a repeated group of page sections. Each section is located by formatting one template
 * with an absolute index and is backed by its own AssetList built from the shared metadata class.
 * Callers pass section indexes relative to initialIndex; getSection adds the offset, then lazily
 * creates and caches the list so later calls reuse the same object. Overloads without an index
 * address section 0, and the multi-container's value reads and writes go through the same cache.
 * Asset names come straight from the metadata labels, and manual registration or addition of
 * assets is rejected.
 */
package com.belvodex.istf.webdriver.controls.composite.assets;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.controls.BaseElement;
import com.belvodex.istf.webdriver.controls.StaticElement;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.AssetDescriptor;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;
import com.belvodex.istf.webdriver.controls.waiters.Waiter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.By;

/**
 * Represents a group of {@link AssetList}s located by a locator template formatted with the section index.
 * Each section is an {@link AssetList} built from the same metadata class; accessor methods take an
 * additional section index argument.
 */
public abstract class RepeatAssetList extends AbstractMultiContainer {

  /**
   * Yields a section's locator when formatted with its absolute index. The constructor formats it
   * with initialIndex to give this container's own locator.
   */
  protected ByT locatorTemplate;
  /**
   * Cache of section asset lists keyed by absolute index, filled only by getSection.
   */
  private Map<Integer, AssetList> childAssetLists = new HashMap<>();
  /**
   * Labels gathered by registerMetaData. getAssetNames hands out a new set built from these, not
   * this set itself.
   */
  private Set<String> assetNames = new HashSet<>();

  protected final int initialIndex;
  /**
   * Applied to a section only when getSection first creates it.
   */
  protected String configurationName;

  protected RepeatAssetList(BaseElement<?, ?> parent, ByT locatorTemplate, Class<? extends MetaData> metaDataClass, int initialIndex) {
    super(parent, locatorTemplate.format(initialIndex), metaDataClass);
    this.locatorTemplate = locatorTemplate;
    this.initialIndex = initialIndex;
  }

  /**
   * Passes null as the parent, and through the three-argument constructor, 0 as the initial index.
   */
  protected RepeatAssetList(ByT locatorTemplate, Class<? extends MetaData> metaDataClass) {
    this(null, locatorTemplate, metaDataClass);
  }

  protected RepeatAssetList(BaseElement<?, ?> parent, ByT locatorTemplate, Class<? extends MetaData> metaDataClass) {
    this(parent, locatorTemplate, metaDataClass, 0);
  }

  @Override
  public RepeatAssetList applyConfiguration(String configurationName) {
    this.configurationName = configurationName;
    super.applyConfiguration(configurationName);
    return this;
  }

  @Override
  protected void registerMetaData() {
    // The flag is inherited, so the labels are collected at most once per instance.
    if (!metaDataRegistered) {
      for (AssetDescriptor<?> ad : MetaData.getAssets(metaDataClass)) {
        assetNames.add(ad.getLabel());
      }
      metaDataRegistered = true;
    }
  }

  @Override
  protected void registerAsset(String assetName, Class<? extends BaseElement<?, ?>> controlClass, Waiter waiter, Class<? extends MetaData> metaClass,
          boolean hasParent, By assetLocator, boolean isChained) {
    throw new UnsupportedOperationException("This container implementation does not support manual registration of assets!");
  }

  @Override
  public void addAsset(BaseElement<?, ?> control) {
    throw new UnsupportedOperationException("This container implementation does not support manual addition of assets!");
  }

  protected AssetList createAssetList(int index) {
    // No parent is passed, so the formatted template alone must locate the section on the page.
    return new AssetList(locatorTemplate.format(index), metaDataClass);
  }

  /**
   * Retrieve the {@link AssetList} of a section, creating and caching it on first access.
   * @param sectionIndex
   *            section index relative to the initial index
   * @return The {@link AssetList}.
   */
  protected AssetList getSection(int sectionIndex) {
    // Example: with initialIndex 1, sectionIndex 0 maps to absolute index 1 and sectionIndex 2
    // maps to index 3.
    int actualIndex = initialIndex + sectionIndex;
    AssetList al;
    // On a miss, the new list is configured before it is cached, using the configuration name
    // current at that moment.
    if (!childAssetLists.containsKey(actualIndex)) {
      al = createAssetList(actualIndex);
      if (configurationName != null) {
        al.applyConfiguration(configurationName);
      }
      childAssetLists.put(actualIndex, al);
    } else {
      al = childAssetLists.get(actualIndex);
    }
    return al;
  }

  @Override
  public Set<String> getAssetNames() {
    registerMetaData();
    return new HashSet<>(assetNames);
  }

  @Override
  public BaseElement<?, ?> getAsset(String assetName) {
    // Overloads without an index address the first section, sectionIndex 0.
    return getAsset(assetName, 0);
  }

  public BaseElement<?, ?> getAsset(String assetName, int sectionIndex) {
    return getSection(sectionIndex).getAsset(assetName);
  }

  @Override
  public <C extends BaseElement<?, ?>> C getAsset(String assetName, Class<C> controlClass) {
    return getAsset(assetName, controlClass, 0);
  }

  public <C extends BaseElement<?, ?>> C getAsset(String assetName, Class<C> controlClass, int sectionIndex) {
    return getSection(sectionIndex).getAsset(assetName, controlClass);
  }

  @Override
  public <C extends BaseElement<?, ?>> C getAsset(AssetDescriptor<C> assetDesc) {
    return getAsset(assetDesc, 0);
  }

  public <C extends BaseElement<?, ?>> C getAsset(AssetDescriptor<C> assetDesc, int sectionIndex) {
    return getSection(sectionIndex).getAsset(assetDesc);
  }

  @Override
  public StaticElement getWarning(String assetName) {
    return getWarning(assetName, 0);
  }

  public StaticElement getWarning(String assetName, int sectionIndex) {
    return getSection(sectionIndex).getWarning(assetName);
  }

  @Override
  public StaticElement getWarning(AssetDescriptor<?> assetDesc) {
    return getWarning(assetDesc, 0);
  }

  public StaticElement getWarning(AssetDescriptor<?> assetDesc, int sectionIndex) {
    return getSection(sectionIndex).getWarning(assetDesc);
  }

  @Override
  protected void setSectionValue(int sectionIndex, TestData value) {
    getSection(sectionIndex).setRawValue(value);
  }

  @Override
  protected TestData getSectionValue(int sectionIndex) {
    return getSection(sectionIndex).getRawValue();
  }

  @Override
  protected void selectSection(int sectionIndex) {
    /* Ignore */ }

  @Override
  protected boolean sectionExists(int sectionIndex) {
    // Uses the same absolute index as getSection, but checks presence with a fresh StaticElement
    // without creating or caching a section.
    return new StaticElement(locatorTemplate.format(initialIndex + sectionIndex)).isPresent();
  }

}
