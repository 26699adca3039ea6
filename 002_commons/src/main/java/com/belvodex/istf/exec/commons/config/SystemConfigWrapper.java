package com.belvodex.istf.exec.commons.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Getting config values from several sources using their priorities.
 */
public class SystemConfigWrapper {

    // Priorities (greater value means have more priority)
    private static final int SYSTEM_PROPERTIES_PRIORITY = 3;
    /**
     * Higher value wins in mergeToConfig; system properties beat environment variables beat the
     * property provider.
     */
    private static final int ENV_VARIABLES_PRIORITY = 2;
    private static final int PROPERTY_PROVIDER_PRIORITY = 1;

    // Loading configs settings
    private final boolean isSystemProperties; //System.getProperty(String)
    private final boolean isEnvironmentVariables; //System.getenv(String)
    private final boolean isPropertyProvider; //PefPropertyProvider.getProperty(String)
    /**
     * Lets getConfigValue fall back to system properties even when they are excluded from the
     * merged config.
     */
    private final boolean allowGettingValueFromSystemProperties; //System.getProperty(String)

    /**
     * Keyed by origin object, so a value matches a priority only if it keeps its source's origin.
     */
    private final Map<ConfigOrigin, Integer> originPriorities = new HashMap<>();

    // Loaded configs
    private final Config sysConfig;
    private final Config envConfig;
    private final Config providerConfig;
    private final Config genConfig;

    public SystemConfigWrapper(final boolean isSystemProperties, final boolean isEnvironmentVariables, final boolean isPropertyProvider,
            final boolean allowGettingValueFromSystemProperties) {

        this.isSystemProperties = isSystemProperties;
        this.isEnvironmentVariables = isEnvironmentVariables;
        this.isPropertyProvider = isPropertyProvider;
        this.allowGettingValueFromSystemProperties = allowGettingValueFromSystemProperties;

        // System properties are loaded when either flag needs them, so the fallback lookup never
        // sees null.
        sysConfig = !isSystemProperties && !allowGettingValueFromSystemProperties ? null : initSystemPropertiesConfig();
        envConfig = isEnvironmentVariables ? initEnvironmentVariablesConfig() : null;
        providerConfig = isPropertyProvider ? initPropertyProviderConfig() : null;
        genConfig = initGenConfig();
    }

    private Config initSystemPropertiesConfig() {
        final Config config = TypesafeConfigSupport.createSystemPropertiesConfig();
        originPriorities.put(config.origin(), SYSTEM_PROPERTIES_PRIORITY);
        return config;
    }

    private Config initEnvironmentVariablesConfig() {
        Config config = TypesafeConfigSupport.createEnvironmentVariablesConfig();
        // Names are lower-cased so variables match lower-case property names; keys differing only
        // in case collapse to one.
        config = TypesafeConfigSupport.toLowerCasePropertyNames(config);
        originPriorities.put(config.origin(), ENV_VARIABLES_PRIORITY);
        return config;
    }

    private Config initPropertyProviderConfig() {
        final Config config = TypesafeConfigSupport.createPropertyProviderConfig();
        originPriorities.put(config.origin(), PROPERTY_PROVIDER_PRIORITY);
        return config;
    }

    private Config initGenConfig() {
        // Sources are added highest priority first, because withFallback keeps existing keys.
        Config resultConfig = TypesafeConfigSupport.createEmptyConfig(null);

        // The flag check also avoids touching sysConfig when it was loaded only for the fallback.
        if (isSystemProperties && !sysConfig.isEmpty()) {
            resultConfig = TypesafeConfigSupport.addMissingProperties(resultConfig, sysConfig);
        }
        if (isEnvironmentVariables && !envConfig.isEmpty()) {
            resultConfig = TypesafeConfigSupport.addMissingProperties(resultConfig, envConfig);
        }
        if (isPropertyProvider && !providerConfig.isEmpty()) {
            resultConfig = TypesafeConfigSupport.addMissingProperties(resultConfig, providerConfig);
        }
        return resultConfig;
    }

    public ConfigValue getConfigValue(final String propertyName) {
        ConfigValue configValue = null;
        // Skips lookup when no source contributed values.
        if (!isEmpty()) {
            configValue = TypesafeConfigSupport.getValue(genConfig, propertyName); // may be from property provider or env or system
        }
        // Consulted only when system properties were not already part of the merged config.
        if (configValue == null && allowGettingValueFromSystemProperties && !isSystemProperties) {
            configValue = TypesafeConfigSupport.getValue(sysConfig, propertyName); // request from system
        }
        return configValue;
    }

    /**
     * Merge wrapped configs to the specified config using the priority of properties.
     * If the property has been defined in both configs, the priority of properties will determine the property value.
     * SystemConfig has the highest priority, then goes EnvConfig and PropertyProviderConfig.
     * If the property is not defined in the wrapped configs, the property value will be used from the specified config.
     *
     * @param toConfig
     *            Specified config
     * @return new config
     */
    public Config mergeToConfig(final Config toConfig) {
        // With no source values, the input is returned unchanged, even if null.
        if (isEmpty()) {
            return toConfig;
        }
        if (toConfig == null) {
            return genConfig;
        }
        // Substitutions in toConfig are resolved against the sources before merging, so references
        // to system or environment values work; keys of toConfig itself are looked up after them.
        Config resultConfig = TypesafeConfigSupport.resolveProperties(toConfig, TypesafeConfigSupport.addMissingProperties(genConfig, toConfig));
        // Values whose origin has no priority, such as file values, lose to any source value.
        resultConfig = TypesafeConfigSupport.mergeConfigs(resultConfig, genConfig, originPriorities);
        return resultConfig; //contains properties from both configs and the properties values depends on the priority
    }

    public Config getSysConfig() {
        return sysConfig;
    }

    public Config getEnvConfig() {
        return envConfig;
    }

    public Config getProviderConfig() {
        return providerConfig;
    }

    public Config getGenConfig() {
        return genConfig;
    }

    public boolean isEmpty() {
        return genConfig.isEmpty();
    }

    public boolean isSystemProperties() {
        return isSystemProperties;
    }

    public boolean isEnvironmentVariables() {
        return isEnvironmentVariables;
    }

    public boolean isPropertyProvider() {
        return isPropertyProvider;
    }

}
