package com.belvodex.istf.exec.commons.config;

import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.commons.util.ObjectUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for PEF configs.
 */
public final class PefConfigSupport {

    private static final Logger log = LoggerFactory.getLogger(PefConfigSupport.class);

    private static final String DEFAULT_ORIGIN_DESCRIPTION = "default";

    /**
     * toMap throws on a duplicate property name, which createConfigPropertiesMap turns into an
     * Error.
     */
    private static final Collector<PefConfigProperty, ?, Map<String, PefConfigProperty>> CONFIG_PROPERTY_TO_MAP_COLLECTOR =
            Collectors.toMap(property -> property.getPropertyName(), property -> property);

    /**
     * Creates new PefConfig object.
     *
     * @param configClass the config class to instantiate
     * @param <T> PefConfig descendant
     * @return new Config
     */
    public static <T extends PefConfig> T createConfig(final Class<T> configClass) {
        try {
            // Any failure is rethrown as an Error, since a config that cannot be built is treated
            // as fatal.
            return ClassUtils.createObject(configClass, true);
        } catch (final Throwable t) {
            final String errMsg = String.format("Cannot initialize PEF config class (%s). %s", configClass.getSimpleName(), t);
            log.error(errMsg, t);
            throw new Error(errMsg, t);
        }
    }

    public static <T extends PefConfigProperty> Map<String, PefConfigProperty> createConfigPropertiesMap(final Class<T> configClass,
            final T[] configProperties) {
        try {
            // Duplicate property names or a null name make this throw.
            final Map<String, PefConfigProperty> map = Arrays.stream(configProperties).collect(CONFIG_PROPERTY_TO_MAP_COLLECTOR);
            return Collections.unmodifiableMap(map);
        } catch (final Throwable t) {
            final String errMsg = String.format("Cannot initialize PEF config properties (%s). %s", configClass.getSimpleName(), t);
            log.error(errMsg, t);
            throw new Error(errMsg, t);
        }
    }

    /**
     * Loads and returns config from external file defined by a configuration property or from
     * default resource and adds it missing values got from Java System settings. Returned config
     * contains all of the properties defined in the specified configuration properties collection
     * and missing properties defined in external file.
     *
     * @param filePathProperty
     *            file path configuration property
     * @param properties
     *            collection of configuration properties which form new config file
     * @return loaded and modified config
     */
    public static Config loadAndModifyConfig(final PefConfigProperty filePathProperty,
            final Collection<PefConfigProperty> properties) {

        // System properties, environment variables and the property provider are all consulted, in
        // that priority order.
        final SystemConfigWrapper systemConfigWrapper = new SystemConfigWrapper(true, true, true, false);
        // The file path itself may come from any of those sources; if none defines it, the default
        // resource is used.
        final ConfigValue filePathValue = systemConfigWrapper.getConfigValue(filePathProperty.getPropertyName());

        final Config fileConfig = loadConfig(filePathValue, filePathProperty.getDefaultValue());
        // Source values override file values of lower priority; file values resolve substitutions
        // against the sources first.
        final Config mergedConfig = systemConfigWrapper.mergeToConfig(fileConfig);
        // Only the listed properties survive; unlisted keys from the file or sources are dropped.
        final Config resultConfig = createConfigByProperties(mergedConfig, properties, null);
        // The guard avoids computing entry set sizes, which walk whole configs, unless tracing.
        if (log.isTraceEnabled()) {
            log.trace("filePath (class='{}', property='{}', value='{}', defaultValue='{}')",
                    filePathProperty.getClass().getSimpleName(),
                    filePathProperty.getPropertyName(),
                    filePathValue, filePathProperty.getDefaultValue());
            log.trace("systemConfigWrapper (size={}, systemConfigSize={}, envConfigSize={}, providerConfigSize={}, configHash={})",
                    systemConfigWrapper.getGenConfig().entrySet().size(),
                    systemConfigWrapper.isSystemProperties() ? systemConfigWrapper.getSysConfig().entrySet().size() : null,
                    systemConfigWrapper.isEnvironmentVariables() ? systemConfigWrapper.getEnvConfig().entrySet().size() : null,
                    systemConfigWrapper.isPropertyProvider() ? systemConfigWrapper.getProviderConfig().entrySet().size() : null,
                    ObjectUtils.identityHashCode(systemConfigWrapper.getGenConfig()));
            log.trace("fileConfig (size={}, configHash={})", fileConfig.entrySet().size(), ObjectUtils.identityHashCode(fileConfig));
            log.trace("mergedConfig (size={}, configHash={})", mergedConfig.entrySet().size(), ObjectUtils.identityHashCode(mergedConfig));
            log.trace("resultConfig (size={}, configHash={})", resultConfig.entrySet().size(), ObjectUtils.identityHashCode(resultConfig));
        }
        return resultConfig;
    }

    /*
     * Loads config from file or default resource.
     */
    public static Config loadConfig(final ConfigValue filePathValue, final String defaultResourceName) {
        // A null value means the path property was never defined, not that it is empty.
        if (filePathValue != null) {
            final String filePath = filePathValue.unwrapped().toString();
            final String filePathOrigin = filePathValue.origin().description();
            return TypesafeConfigSupport.loadConfigFromFile(filePath, filePathOrigin);
        } else {
            return TypesafeConfigSupport.loadConfigFromResource(defaultResourceName);
        }
    }

    /**
     * Creates config from other properties. Returned config contains all of the properties
     * defined in the specified configuration properties collection and additionally defined
     * properties. The default values of property is used if the property is not defined in initial config.
     *
     * @param fromConfig
     *            initial config
     * @param pefConfigProperties
     *            collection of configuration properties which form new config
     * @param additionalPropertyNames
     *            non required properties names for new config
     * @return loaded and modified config
     */
    public static Config createConfigByProperties(final Config fromConfig,
            final Collection<PefConfigProperty> pefConfigProperties, final Collection<String> additionalPropertyNames) {

        // The result keeps the source config's origin description.
        Config resultConfig = TypesafeConfigSupport.createEmptyConfig(fromConfig.origin().description());
        resultConfig = addPefConfigProperties(resultConfig, fromConfig, pefConfigProperties);
        resultConfig = addConfigProperties(resultConfig, fromConfig, additionalPropertyNames);
        return resultConfig;
    }

    /*
     * Adds properties from PEF config property collection.
     */
    private static Config addPefConfigProperties(final Config toConfig, final Config fromConfig,
            final Collection<PefConfigProperty> pefConfigProperties) {

        if (GenUtils.isEmpty(pefConfigProperties)) {
            return toConfig;
        }

        Config resultConfig = toConfig;
        for (final PefConfigProperty pefConfigProperty : pefConfigProperties) {
            final String propertyName = pefConfigProperty.getPropertyName();
            // The first property with a given name wins; later duplicates are skipped.
            if (resultConfig.hasPath(propertyName)) {
                continue; //the config property has already been added
            }
            // Throws IllegalArgumentException for a mandatory property missing from fromConfig.
            final ConfigValue newValue = getConfigValue(fromConfig, pefConfigProperty);
            // Null means optional with no default, so the key is left out rather than set to null.
            if (newValue == null) {
                continue;
            }
            resultConfig = TypesafeConfigSupport.addConfigValue(resultConfig, propertyName, newValue);
        }

        return resultConfig;
    }

    /*
     * Gets a value by property defined in fromConfig. Uses the default value if the property is not defined in fromConfig.
     */
    private static ConfigValue getConfigValue(final Config fromConfig, final PefConfigProperty pefConfigProperty) {

        final String propertyName = pefConfigProperty.getPropertyName();
        if (fromConfig.hasPath(propertyName)) {
            return fromConfig.getValue(propertyName);
        }
        if (pefConfigProperty.isMandatory()) {
            throw new IllegalArgumentException(String.format("The config value is not defined (name: '%s')", propertyName));
        }
        if (pefConfigProperty.getDefaultValue() != null) {
            // Defaults are tagged with the "default" origin so they can be told apart in logs.
            return TypesafeConfigSupport.createConfigValue(pefConfigProperty.getDefaultValue(), DEFAULT_ORIGIN_DESCRIPTION);
        }
        return null;
    }

    /*
     * Adds additional properties. Such properties are not defined in PefConfigProperty.
     */
    private static Config addConfigProperties(final Config toConfig, final Config fromConfig, final Collection<String> propertyNames) {

        if (GenUtils.isEmpty(propertyNames)) {
            return toConfig;
        }

        Config resultConfig = toConfig;
        for (final String propertyName : propertyNames) {
            // Names already added as PEF properties are never overwritten here.
            if (resultConfig.hasPath(propertyName)) {
                continue;
            }
            // Additional names absent from fromConfig are silently skipped; no default exists for
            // them.
            if (fromConfig.hasPath(propertyName)) {
                final ConfigValue newValue = fromConfig.getValue(propertyName);
                resultConfig = TypesafeConfigSupport.addConfigValue(resultConfig, propertyName, newValue);
            }
        }
        return resultConfig;
    }

}
