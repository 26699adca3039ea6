/*
 * Checks the TestData API. It reads values, lists and nested data from a map-backed
 * SimpleDataProvider and makes changed copies with mask, adjust and diff. It resolves "@Name"
 * links within a group and writes groups as JSON, YAML and XLS files, which are read back with
 * Gson, SnakeYAML engine and POI. GroupData stands in as a group-aware provider: every collection
 * of a group lives in one shared map, so link resolution has something to resolve against.
 */
package com.belvodex.istf.data;

import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.data.impl.XLSDataWriter;
import com.belvodex.istf.data.impl.JSONDataWriter;
import com.belvodex.istf.data.impl.YAMLDataWriter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class TestDataTest {

    /**
     * Test data of one group whose collections are kept in memory, as a file-based provider keeps
     * them in its files.
     */
    static class GroupData extends TestData {
        /**
         * All collections of the group, keyed by collection name; the same map is handed to every
         * copy spawned from this instance.
         */
        private final Map<String, Map<String, Object>> collections;

        @SuppressWarnings("unchecked")
        GroupData(String groupPath, String collectionName, Map<String, Map<String, Object>> collections) {
            super(groupPath, collectionName);
            this.collections = collections;
            // An unknown collection name gives an empty data set. Values pass through stringify,
            // so numbers are read as strings, as qty "2" in the link test shows.
            internalData = (Map<String, Object>) stringify(collections.getOrDefault(collectionName, new LinkedHashMap<>()));
        }

        @Override
        protected TestData spawn() {
            // A copy keeps group, collection and the shared map, so it can still follow links.
            return new GroupData(groupPath, collectionName, collections);
        }

        @Override
        protected TestData spawn(String groupPath, String collectionName) {
            // Loads another collection of the same shared map; this is how "@Customer" reaches the
            // Customer collection.
            return new GroupData(groupPath, collectionName, collections);
        }
    }

    private static final Map<String, Map<String, Object>> ORDERS = ImmutableMap.of(
            "Order", ImmutableMap.of("id", 7, "items", Arrays.asList("pen", "ink"), "customer", "@Customer",
                    "address", ImmutableMap.of("city", "Riga"), "lines", Arrays.asList(ImmutableMap.of("qty", 1), "@Line")),
            "Customer", ImmutableMap.of("name", "Ann", "vip", "true"),
            "Line", ImmutableMap.of("qty", 2));

    @Test
    public void valuesListsAndNestedData() {
        TestData order = new SimpleDataProvider(ORDERS.get("Order"));
        // getKeys returns a set, so key order is not checked.
        assertEquals(order.getKeys(), Arrays.asList("id", "items", "customer", "address", "lines").stream().collect(java.util.stream.Collectors.toSet()));
        // The int 7 comes back as the string "7".
        assertEquals(order.getValue("id"), "7");
        assertEquals(order.getValue(TestData.Type.LIST_STRING, "items"), Arrays.asList("pen", "ink"));
        assertEquals(order.getTestData("address").getValue("city"), "Riga");
        assertNull(order.getValue("missing"));
        // id holds a scalar, so reading it as a list of data throws.
        assertThrows(TestDataException.class, () -> order.getTestDataList("id"));
        // A SimpleDataProvider has no group, so it cannot resolve links.
        assertThrows(UnsupportedOperationException.class, order::resolveLinks);
    }

    @Test
    public void maskAdjustAndDiffReturnChangedCopies() {
        TestData customer = new SimpleDataProvider(ORDERS.get("Customer"));
        // mask drops vip, then adjust overrides name and adds age. Each step gives a new object,
        // so customer still has vip below.
        TestData adjusted = customer.mask("vip").adjust(new SimpleDataProvider(ImmutableMap.of("name", "Bob", "age", 30)));
        assertEquals(customer.getValue("vip"), "true");
        assertFalse(adjusted.containsKey("vip"));
        assertEquals(adjusted.getValue("age"), "30");

        // customer is the left side: vip is only left, age only right, and name differs, Ann on
        // the left against Bob on the right.
        MapDifference<String, Object> diff = customer.diff(adjusted);
        assertEquals(diff.entriesOnlyOnLeft().keySet(), ImmutableMap.of("vip", 0).keySet());
        assertEquals(diff.entriesOnlyOnRight().keySet(), ImmutableMap.of("age", 0).keySet());
        assertEquals(diff.entriesDiffering().get("name").rightValue(), "Bob");
    }

    @Test
    public void linksResolveToOtherCollectionsOfTheGroup() {
        // getTestData follows "@Customer" into the Customer collection when it is read.
        TestData order = new GroupData("shop", "Order", ORDERS);
        assertEquals(order.getTestData("customer").getValue("name"), "Ann");
        List<TestData> lines = order.getTestDataList("lines");
        // Index 1 is the "@Line" link and index 0 the inline map with qty 1.
        assertEquals(lines.get(1).getValue("qty"), "2");

        // resolveLinks returns a copy with links replaced, while order itself still holds the raw
        // "@Customer" string.
        TestData resolved = order.resolveLinks();
        assertEquals(resolved.getTestData("customer").getValue("vip"), "true");
        assertEquals(resolved.getTestDataList("lines").get(1).getValue("qty"), "2");
        assertEquals(order.getValue("customer"), "@Customer");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void writersWriteGroupsThatReadBack() throws Exception {
        // Starts from an empty directory so files from an earlier run cannot satisfy the
        // assertions.
        File dir = new File("target/data-writers");
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        // Two collections of group "shop"; each writer puts both into one file named after the
        // group.
        List<TestData> data = Arrays.asList(new GroupData("shop", "Order", ORDERS), new GroupData("shop", "Customer", ORDERS));

        new JSONDataWriter(dir.getPath()).write(data);
        // The JSON file has one top-level key per collection.
        Map<String, Object> json = new Gson().fromJson(new FileReader(new File(dir, "shop.json")), Map.class);
        assertEquals(((Map<String, Object>) json.get("Customer")).get("name"), "Ann");

        new YAMLDataWriter(dir.getPath()).write(data);
        Map<String, Object> yaml = (Map<String, Object>) new Load(LoadSettings.builder().build())
                .loadFromInputStream(new FileInputStream(new File(dir, "shop.yaml")));
        assertEquals(((Map<String, Object>) yaml.get("Order")).get("items"), Arrays.asList("pen", "ink"));

        // The path has no extension; the file read back below is shop.xls.
        new XLSDataWriter(new File(dir, "shop").getPath(), false).write(data);
        try (Workbook workbook = WorkbookFactory.create(new File(dir, "shop.xls"))) {
            assertEquals(workbook.getSheet("shop").getRow(0).getCell(0).getStringCellValue(), "Order");
            // The nested address map gets a named range made of collection name plus key, on the
            // sheet named after the group. getRow(10) is zero-based, so it reads B11, the last row
            // of that range, where the city sits.
            assertEquals(workbook.getName("Orderaddress").getRefersToFormula(), "shop!$A$10:$B$11");
            assertEquals(workbook.getSheet("shop").getRow(10).getCell(1).getStringCellValue(), "Riga");
        }
    }
}
