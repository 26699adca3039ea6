/*
 * Wraps the Typesafe Config calls used by the config classes: building empty, system-property,
 * environment and provider configs, loading files or classpath resources, combining configs by
 * fallback or by origin priority, typed lookups that give a default for absent paths, and debug
 * logging of entries. Config objects are immutable, so every method that adds or merges returns a
 * new Config and callers must keep the returned value. mergeConfigs compares values by looking up
 * each value's origin in a priority map the caller builds from the origins of its source configs.
 */
package com.belvodex.istf.exec.commons.config;

import com.belvodex.istf.exec.commons.PefPropertyProvider;
import com.belvodex.istf.exec.commons.util.CollectionUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Typesafe Config.
 */
public final class TypesafeConfigSupport {

    private static final Logger log = LoggerFactory.getLogger(TypesafeConfigSupport.class);

    /**
     * Used both as the origin of the empty provider config and, through config.origin(), as the
     * origin of each provider value, so every provider value carries the same origin description.
     */
    private static final String PROPERTY_PROVIDER_ORIGIN_DESCRIPTION = "PropertyProvider";
    private static final String UNDEFINED_ORIGIN_DESCRIPTION = "undefined";

    private static final Comparator<Map.Entry<String, ConfigValue>> CONFIG_ENTRY_COMPARATOR = ObjectUtils.getMapKeyComparator();
    private static final Collector<Map.Entry<String, ConfigValue>, ?, Set<String>> MAP_ENTRY_TO_KEYS_SET_COLLECTOR =
            CollectionUtils.getMapEntryToKeysCollectionCollector(TreeSet::new);

    public static Config createEmptyConfig(final String originDescription) {
        return ConfigFactory.empty(originDescription);
    }

    public static Config createSystemPropertiesConfig() {
        return ConfigFactory.systemProperties();
    }

    public static Config createEnvironmentVariablesConfig() {
        return ConfigFactory.systemEnvironment();
    }

    public static Config createPropertyProviderConfig() {
        Config config = ConfigFactory.empty(PROPERTY_PROVIDER_ORIGIN_DESCRIPTION);
        final Properties providerProperties = PefPropertyProvider.getAllProperties();
        // getAllProperties returns a Properties whose entries sit in its defaults;
        // stringPropertyNames includes default keys, so all provider names are still found here.
        for (final String propertyName : providerProperties.stringPropertyNames()) {
            final String propertyValue = PefPropertyProvider.getProperty(propertyName);
            // Empty values are left out, so such names stay undefined in the resulting config.
            if (!GenUtils.isEmpty(propertyValue)) {
                // withValue parses the name as a path expression, so a name like "a.b" becomes key
                // b nested under object a.
                config = addValue(config, propertyName, propertyValue, config.origin().description());
            }
        }
        return config;
    }

    public static Config loadConfigFromFile(final String filePath, final String filePathOrigin) {
        final File file = new File(filePath);
        log.debug("Config from file is loading (propertyValue: '{}', propertyOrigin: '{}', filePath: '{}', fileExists: {}, fileCanRead: {})",
                filePath, filePathOrigin, file.getAbsolutePath(), file.exists(), file.canRead());
        // Returns the parsed but unresolved config; substitutions are resolved later, for example
        // in SystemConfigWrapper.mergeToConfig. The debug line above records existence and
        // readability to help explain an empty or failed load.
        return ConfigFactory.parseFile(file);
    }

    public static Config loadConfigFromResource(final String resourceName) {
        log.debug("Config from default resource is loading (resource: '{}')", resourceName);
        return ConfigFactory.parseResources(resourceName);
    }

    public static Set<String> getPropertyNames(final Config config) {
        return config.entrySet().stream().collect(MAP_ENTRY_TO_KEYS_SET_COLLECTOR);
    }

    public static Set<Map.Entry<String, ConfigValue>> getSortedEntrySet(final Config config) {
        final Set<Map.Entry<String, ConfigValue>> sortedSet = new TreeSet<>(CONFIG_ENTRY_COMPARATOR);
        sortedSet.addAll(config.entrySet());
        return sortedSet;
    }

    public static void logConfig(final Config config, final String nameConfig) {
        final Set<Map.Entry<String, ConfigValue>> sortedEntrySet = getSortedEntrySet(config);
        // The resolved flag selects the logging format, because unwrapped() needs a resolved
        // value; unresolved entries are printed with toString instead.
        log.debug("--- {} (resolved={}, size={}): BEGIN ---", nameConfig, config.isResolved(), sortedEntrySet.size());

        for (final Map.Entry<String, ConfigValue> entry : sortedEntrySet) {
            logConfigValue(entry.getKey(), entry.getValue(), config.isResolved());
        }

        log.debug("--- {} END ---", nameConfig);
    }

    public static void logConfig(final Config config, final String nameConfig, final Set<String> propertyNames) {
        // Copying into a TreeSet sorts the names and removes duplicates, so expectedSize counts
        // distinct names and can be compared with the config's actualSize.
        final Set<String> sortedPropertyNames = new TreeSet<>(propertyNames);
        log.debug("--- {} (resolved={}, actualSize={}, expectedSize={}): BEGIN ---",
                nameConfig, config.isResolved(), config.entrySet().size(), sortedPropertyNames.size());

        for (final String propertyName : sortedPropertyNames) {
            // hasPath is false both for an absent path and for a path set to null, so both are
            // logged as undefined.
            if (!config.hasPath(propertyName)) {
                logUndefinedPropertyName(propertyName);
            } else {
                final ConfigValue value = config.getValue(propertyName);
                logConfigValue(propertyName, value, config.isResolved());
            }
        }

        log.debug("--- {} END ---", nameConfig);
    }

    private static void logConfigValue(final String propertyName, final ConfigValue value, final boolean resolved) {
        if (resolved) {
            logResolvedConfigValue(propertyName, value);
        } else {
            logUnresolvedConfigValue(propertyName, value);
        }
    }

    private static void logResolvedConfigValue(final String propertyName, final ConfigValue value) {
        // Pads name, value and type into columns of 60, 40 and 10 characters; a longer value just
        // pushes the following columns to the right.
        log.debug(String.format("%-60s : %-40s : %-10s : %s", propertyName, value.unwrapped(), value.valueType(), value.origin()
                .description()));
    }

    private static void logUnresolvedConfigValue(final String propertyName, final ConfigValue value) {
        log.debug(String.format("%-60s : %s", propertyName, value));
    }

    private static void logUndefinedPropertyName(final String propertyName) {
        log.debug(String.format("%-60s : %s", propertyName, UNDEFINED_ORIGIN_DESCRIPTION));
    }

    public static Config addMissingProperties(final Config toConfig, final Config fromConfig) {
        // Values in toConfig win; fromConfig fills only missing paths, and objects present in both
        // are merged key by key, e.g. {a:1} with fallback {a:2,b:3} gives {a:1,b:3}.
        return toConfig.withFallback(fromConfig);
    }

    public static Config resolveProperties(final Config toConfig, final Config fromConfig) {
        // Substitutions in toConfig are looked up in fromConfig; a required substitution that is
        // not found makes resolveWith throw.
        return toConfig.resolveWith(fromConfig);
    }

    public static Config toLowerCasePropertyNames(final Config config) {
        final String originDescription = config.origin().description();
        Config resultConfig = createEmptyConfig(originDescription);
        // Values are unwrapped and wrapped again so each carries originDescription; two names that
        // differ only in case end up on one key, and the one added later overwrites the other.
        for (final Map.Entry<String, ConfigValue> entry : config.entrySet()) {
            final String newPropertyName = entry.getKey().toLowerCase();
            resultConfig = addValue(resultConfig, newPropertyName, entry.getValue().unwrapped(), originDescription);
        }
        return resultConfig;
    }

    /**
     * Merge fromConfig to toConfig using the priority of properties.
     * If the property has been defined in both configs, the priority of properties will determine the property value.
     * Use toConfig value for the property if it is not defined in fromConfig.
     *
     * @param toConfig
     *            Specified config
     * @param fromConfig
     *            Another config. Properties from this config will be added to toConfig in the case of missing them in toConfig.
     * @param originPriorities
     *            Origins priorities
     * @return resultConfig
     */
    public static Config mergeConfigs(final Config toConfig, final Config fromConfig, final Map<ConfigOrigin, Integer> originPriorities) {
        Config resultConfig = toConfig;
        // Iterates fromConfig's leaf entries, so nested objects are compared and replaced one leaf
        // path at a time.
        for (final Map.Entry<String, ConfigValue> entry : fromConfig.entrySet()) {
            final String propertyName = entry.getKey();
            final ConfigValue fromValue = entry.getValue();
            final ConfigValue toValue = getValue(resultConfig, propertyName);
            // A value whose origin is not a key of originPriorities, such as one from a parsed
            // file, gets a null priority; how null orders against a number is decided by
            // ObjectUtils.compare.
            final Integer toOriginPriority = toValue != null ? originPriorities.get(toValue.origin()) : null;
            final Integer fromOriginPriority = originPriorities.get(fromValue.origin());
            //if property does not exists in toConfig or toOriginPriority is less than fromOriginPriority
            if (toValue == null || ObjectUtils.compare(toOriginPriority, fromOriginPriority) < 0) {
                resultConfig = addConfigValue(resultConfig, propertyName, fromValue);
            }
        }
        return resultConfig;
    }

    public static ConfigValue getValue(final Config config, final String propertyName) {
        // The hasPath guard turns an absent or null path into null instead of a
        // ConfigException.Missing.
        return config.hasPath(propertyName) ? config.getValue(propertyName) : null;
    }

    public static String getString(final Config config, final String propertyName) {
        return config.hasPath(propertyName) ? config.getString(propertyName) : null;
    }

    public static boolean getBoolean(final Config config, final String propertyName) {
        // Absent paths give false, and the int and long getters below give 0, so an explicit false
        // or 0 cannot be told apart from absence; a value of the wrong type still throws
        // ConfigException.WrongType.
        return config.hasPath(propertyName) ? config.getBoolean(propertyName) : false;
    }

    public static long getLong(final Config config, final String propertyName) {
        return config.hasPath(propertyName) ? config.getLong(propertyName) : 0;
    }

    public static int getInt(final Config config, final String propertyName) {
        return config.hasPath(propertyName) ? config.getInt(propertyName) : 0;
    }

    public static Config addValue(final Config config, final String propertyName, final Object value, final String originDescription) {
        // A null value leaves the config unchanged instead of storing a null entry.
        if (value == null) {
            return config;
        }
        final ConfigValue configValue = createConfigValue(value, originDescription);
        return addConfigValue(config, propertyName, configValue);
    }

    public static Config addConfigValue(final Config config, final String propertyName, final ConfigValue configValue) {
        return config.withValue(propertyName, configValue);
    }

    public static ConfigValue createConfigValue(final Object value, final String originDescription) {
        // fromAnyRef converts maps, iterables and primitive wrappers into config values and throws
        // for types it cannot represent.
        return ConfigValueFactory.fromAnyRef(value, originDescription);
    }

}
