/*
 * Checks asset lists, which are forms described by MetaData classes whose AssetDescriptor fields
 * give each asset's name and control type. AssetList fills and reads the order form from one
 * TestData keyed by those names. TableAssetList and IndexedTableAssetList read each table row as
 * one TestData. RepeatAssetList handles a section repeated on the page, using a locator template
 * with a %s slot. The assertions fix which keys values come back under and how repeated items are
 * numbered.
 */
package com.belvodex.istf.webdriver.controls.composite;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.webdriver.ByT;
import com.belvodex.istf.webdriver.WebPages;
import com.belvodex.istf.webdriver.controls.CheckBox;
import com.belvodex.istf.webdriver.controls.ComboBox;
import com.belvodex.istf.webdriver.controls.ListBox;
import com.belvodex.istf.webdriver.controls.RadioGroup;
import com.belvodex.istf.webdriver.controls.TextBox;
import com.belvodex.istf.webdriver.controls.composite.assets.AssetList;
import com.belvodex.istf.webdriver.controls.composite.assets.IndexedTableAssetList;
import com.belvodex.istf.webdriver.controls.composite.assets.RepeatAssetList;
import com.belvodex.istf.webdriver.controls.composite.assets.TableAssetList;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.AssetDescriptor;
import com.belvodex.istf.webdriver.controls.composite.assets.metadata.MetaData;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.openqa.selenium.By;
import org.testng.annotations.Test;

import static com.belvodex.istf.verification.CustomAssertions.assertThat;
import static org.testng.Assert.*;

public class AssetListsTest {

    public static class OrderForm extends MetaData {
        public static final AssetDescriptor<TextBox> NAME = new AssetDescriptor<>("Name", TextBox.class);
        public static final AssetDescriptor<ComboBox> COLOR = new AssetDescriptor<>("Color", ComboBox.class);
        public static final AssetDescriptor<ListBox> TAGS = new AssetDescriptor<>("Tags", ListBox.class);
        public static final AssetDescriptor<CheckBox> AGREE = new AssetDescriptor<>("Agree", CheckBox.class);
        public static final AssetDescriptor<RadioGroup> SIZE = new AssetDescriptor<>("Size", RadioGroup.class);
    }

    public static class Line extends MetaData {
        public static final AssetDescriptor<TextBox> QTY = new AssetDescriptor<>("Qty", TextBox.class);
        public static final AssetDescriptor<CheckBox> GIFT = new AssetDescriptor<>("Gift", CheckBox.class);
    }

    public static class IndexedLine extends MetaData {
        /**
         * The descriptor name "2" serves as the column key. The row read later gives "3", the Qty
         * typed into that row.
         */
        public static final AssetDescriptor<TextBox> QTY = new AssetDescriptor<>("2", TextBox.class);
    }

    public static class Address extends MetaData {
        public static final AssetDescriptor<TextBox> STREET = new AssetDescriptor<>("Street", TextBox.class);
        public static final AssetDescriptor<TextBox> CITY = new AssetDescriptor<>("City", TextBox.class);
    }

    /**
     * Repeated address sections, as a user writes them.
     */
    static class Addresses extends RepeatAssetList {
        Addresses() {
            // The %s slot receives the item's zero-based index, and the XPath adds one because
            // XPath positions start at 1, so index 0 selects the first address div.
            super(ByT.xpath("(//div[@class='address'])[%s + 1]"), Address.class);
        }
    }

    @Test
    public void formIsFilledFromTestDataAndReadBack() {
        WebPages.open("form.html");
        AssetList form = new AssetList(By.id("form"), OrderForm.class);
        TestData order = new SimpleDataProvider(Map.of("Name", "Ann", "Color", "Green", "Tags", List.of("a", "c"), "Agree", "true", "Size", "Large"));
        // Values are given in their TestData form: Tags as a list and Agree as the string "true".
        form.setValue(order);
        assertThat(form).hasValue(order).hasPartialValue(new SimpleDataProvider(Map.of("Name", "Ann")))
                .hasAssetWithValueFrom(OrderForm.TAGS, order);
        // getPartialValue reads only the keys present in its argument. The empty string just names
        // the key, and the page's value Green comes back.
        assertEquals(form.getPartialValue(new SimpleDataProvider(Map.of("Color", ""))).asMap(), Map.of("Color", "Green"));
        // Required state and warnings are read per asset: Size is required and warns "Pick a
        // size", while Name is not required and has no warning.
        assertTrue(form.getAsset(OrderForm.SIZE).isRequired());
        assertFalse(form.getAsset(OrderForm.NAME).isRequired());
        assertEquals(form.getAsset(OrderForm.SIZE).getWarning(), Optional.of("Pick a size"));
        assertEquals(form.getWarning("Name").isPresent(), false);
        // The asset names are exactly the five descriptor names of OrderForm.
        assertEquals(form.getAssetNames(), java.util.Set.of("Name", "Color", "Tags", "Agree", "Size"));
    }

    @Test
    public void tableAndRepeatedAssetLists() {
        WebPages.open("assets.html");
        TableAssetList lines = new TableAssetList(By.id("lines"), Line.class);
        // After one line is set, getValue returns it at index 1, after an existing row at index 0
        // whose Gift reads false. The row read back includes Item, although Line has no descriptor
        // for it.
        lines.setValue(List.of(new SimpleDataProvider(Map.of("Item", "Ink", "Qty", "3", "Gift", "true"))));
        assertEquals(lines.getValue().get(1).asMap(), Map.of("Item", "Ink", "Qty", "3", "Gift", "true"));
        assertEquals(lines.getValue().get(0).getValue("Gift"), "false");

        IndexedTableAssetList indexed = new IndexedTableAssetList(By.id("lines"), IndexedLine.class);
        assertEquals(indexed.getValue().get(1).getValue("2"), "3");

        Addresses addresses = new Addresses();
        // The asset names are those of Address, available before any value is set.
        assertEquals(addresses.getAssetNames(), java.util.Set.of("Street", "City"));
        addresses.setValue(List.of(new SimpleDataProvider(Map.of("Street", "Main", "City", "Riga")),
                new SimpleDataProvider(Map.of("Street", "Side", "City", "Cesis"))));
        List<TestData> value = addresses.getValue();
        assertEquals(value.size(), 2);
        assertEquals(value.get(1).asMap(), Map.of("Street", "Side", "City", "Cesis"));
        // Index 1 picks the second repeated section, matching the template's zero-based slot.
        assertEquals(addresses.getAsset("City", TextBox.class, 1).getValue(), "Cesis");
    }
}
