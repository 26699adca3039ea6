/*
 * Holds one collection of a group as a map of strings, lists and maps, with subclasses supplying
 * spawn() for an empty copy of the same collection and spawn(group, collection) to load the
 * collection a link names. Every copy goes through copyWith, which stringifies the source map into
 * new maps and lists, so a copy never shares nested maps or lists with its source. getTestData and
 * getTestDataList follow links one level when read, while resolveLinks replaces them all at once,
 * each time looking the name up in this data's group.
 */
package com.belvodex.istf.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

/**
 * Named test values: strings, lists of strings, nested data and lists of nested data. A string
 * value "@name" links to the collection "name" of the same group, see {@link #resolveLinks()}.
 * The changing operations return a changed copy.
 */
public abstract class TestData {

    public static final Pattern LINKED_DATA = Pattern.compile("@(\\S+)");

    protected String groupPath;
    protected String collectionName;
    /**
     * copyWith replaces this map on each new copy with a stringified one.
     */
    protected Map<String, Object> internalData = new LinkedHashMap<>();

    protected TestData(String groupPath, String collectionName) {
        this.groupPath = groupPath;
        this.collectionName = collectionName;
    }

    /**
     * @return empty data of the same group and collection
     */
    protected abstract TestData spawn();

    /**
     * @return the data of the given collection, which links point to
     */
    protected abstract TestData spawn(String groupPath, String collectionName);

    /**
     * getValue(Type, key) chooses the getter by the type; STRING is the default branch.
     */
    public enum Type implements ITestDataType {
        STRING(false, true), LIST_STRING(true, true), TESTDATA(false, false), LIST_TESTDATA(true, false);

        private final boolean list;
        private final boolean string;

        Type(boolean list, boolean string) {
            this.list = list;
            this.string = string;
        }

        @Override
        public boolean isList() {
            return list;
        }

        @Override
        public boolean hasString() {
            return string;
        }
    }

    /**
     * Copies maps and lists; other values become their strings.
     */
    protected static Object stringify(Object value) {
        // Map keys and leaf values become strings, e.g. {1: 5} becomes {"1": "5"}; TestData is
        // unwrapped to its map and lists are copied into new ArrayLists.
        if (value == null) {
            return null;
        } else if (value instanceof TestData) {
            return stringify(((TestData) value).internalData);
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), stringify(v)));
            return map;
        } else if (value instanceof List) {
            return ((List<?>) value).stream().map(TestData::stringify).collect(Collectors.toCollection(ArrayList::new));
        }
        return value.toString();
    }

    public Set<String> getKeys() {
        return internalData.keySet();
    }

    public boolean containsKey(String key) {
        return internalData.containsKey(key);
    }

    public String getValue(String key) {
        Object value = internalData.get(key);
        // Any value gives its toString, so a list gives e.g. "[a, b]".
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        Object value = internalData.get(key);
        // The stored list itself is returned, not a copy, so changing it changes this data.
        if (value == null || value instanceof List) {
            return (List<String>) value;
        }
        throw new TestDataException(String.format("Value of '%s' is not a list: %s", key, value));
    }

    @SuppressWarnings("unchecked")
    public TestData getTestData(String key) {
        Object value = internalData.get(key);
        if (value == null) {
            return null;
        } else if (value instanceof Map) {
            // A nested map comes back as a stringified copy of the same group and collection; any
            // other value must be a link, or linked throws.
            return copyWith((Map<String, Object>) value);
        }
        return linked(key, value);
    }

    @SuppressWarnings("unchecked")
    public List<TestData> getTestDataList(String key) {
        Object value = internalData.get(key);
        if (value == null) {
            return null;
        } else if (!(value instanceof List)) {
            throw new TestDataException(String.format("Value of '%s' is not a list: %s", key, value));
        }
        List<TestData> result = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            // Each item is either a nested map or a link, e.g. ["@a", {"id": "1"}] gives the data
            // of collection "a" and a copy holding id "1".
            result.add(item instanceof Map ? copyWith((Map<String, Object>) item) : linked(key, item));
        }
        return result;
    }

    public Object getValue(Type type, String key) {
        switch (type) {
            case LIST_STRING:
                return getList(key);
            case TESTDATA:
                return getTestData(key);
            case LIST_TESTDATA:
                return getTestDataList(key);
            default:
                return getValue(key);
        }
    }

    /**
     * @return a copy without the given keys
     */
    public TestData mask(String... keys) {
        TestData copy = copyWith(internalData);
        // The copy's map is its own, so removing keys leaves this data unchanged; keys that are
        // absent are ignored.
        Arrays.stream(keys).forEach(copy.internalData::remove);
        return copy;
    }

    /**
     * @return a copy where the values of the other data replace or add to these
     */
    public TestData adjust(TestData other) {
        TestData copy = copyWith(internalData);
        // putAll replaces whole values: a nested map under a shared key is replaced, not merged
        // with this one.
        copy.internalData.putAll(copyWith(other.internalData).internalData);
        return copy;
    }

    /**
     * @return a copy where every link, also in nested data and lists, is replaced by the data it
     *         points to
     */
    public TestData resolveLinks() {
        return copyWith(resolve(internalData));
    }

    /**
     * @return a read-only view of the values by key
     */
    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(internalData);
    }

    public MapDifference<String, Object> diff(TestData other) {
        return Maps.difference(internalData, other.internalData);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> resolve(Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        data.forEach((key, value) -> result.put(key, resolveValue(value)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Object resolveValue(Object value) {
        if (value instanceof Map) {
            return resolve((Map<String, Object>) value);
        } else if (value instanceof List) {
            return ((List<Object>) value).stream().map(this::resolveValue).collect(Collectors.toCollection(ArrayList::new));
        } else if (value instanceof String) {
            Matcher link = LINKED_DATA.matcher((String) value);
            if (link.matches()) {
                // The link becomes the linked collection's map, with the links inside it resolved
                // in turn.
                return resolve(spawn(groupPath, link.group(1)).internalData);
            }
        }
        return value;
    }

    private TestData linked(String key, Object value) {
        Matcher link = LINKED_DATA.matcher(String.valueOf(value));
        if (!link.matches()) {
            // Reached for a value that is neither a map nor a link, e.g. a plain string "x".
            throw new TestDataException(String.format("Value of '%s' is not test data: %s", key, value));
        }
        return spawn(groupPath, link.group(1));
    }

    @SuppressWarnings("unchecked")
    private TestData copyWith(Map<String, Object> data) {
        TestData copy = spawn();
        copy.internalData = (Map<String, Object>) stringify(data);
        return copy;
    }

    /**
     * Test data are equal when they hold equal values under the same keys.
     */
    @Override
    public boolean equals(Object other) {
        // groupPath, collectionName and the subclass play no part, and hashCode uses the same map,
        // so equal data hash alike.
        return other instanceof TestData && internalData.equals(((TestData) other).internalData);
    }

    @Override
    public int hashCode() {
        return internalData.hashCode();
    }

    @Override
    public String toString() {
        return internalData.toString();
    }
}
