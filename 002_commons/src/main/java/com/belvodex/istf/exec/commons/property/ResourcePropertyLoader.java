/*
 * Builds Properties from fixed classpath resources under /config, each later source overwriting
 * earlier keys: the config, project and local files, then all system properties, then an optional
 * custom file named by test.customprops. The custom name is read after system properties are
 * merged, so it can come from a resource file or the command line. Because the custom file loads
 * last, its values override system properties as well.
 */
package com.belvodex.istf.exec.commons.property;

import com.belvodex.istf.exec.commons.PefPropertyProvider;
import com.belvodex.istf.exec.commons.util.GenUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties from defined Resource paths in priority order(from lower to higher):
 * <ul>
 *     <li>/config/config.properties</li>
 *     <li>/config/project.properties</li>
 *     <li>/config/local.properties</li>
 *     <li>System properties</li>
 *     <li>/config/{custom file path}</li>
 * </ul>
 */
public class ResourcePropertyLoader implements PropertyLoader {
    private static final String ROOT_FOLDER = "/config";
    private static final String MAIN_PROPERTIES_RESOURCE_PATH = ROOT_FOLDER + "/config.properties";
    private static final String PROJECT_PROPERTIES_RESOURCE_PATH = ROOT_FOLDER + "/project.properties";
    private static final String LOCAL_PROPERTIES_RESOURCE_PATH = ROOT_FOLDER + "/local.properties";
    private static final String CUSTOM_PROPS_PATH_PROPERTY = "test.customprops";

    @Override
    public Properties load() {
        Properties properties = new Properties();
        loadFromResource(properties, MAIN_PROPERTIES_RESOURCE_PATH);
        loadFromResource(properties, PROJECT_PROPERTIES_RESOURCE_PATH);
        loadFromResource(properties, LOCAL_PROPERTIES_RESOURCE_PATH);
        // system properties overrides properties from config files
        properties.putAll(System.getProperties());

        String customConfigPath = properties.getProperty(CUSTOM_PROPS_PATH_PROPERTY);
        customConfigPath = GenUtils.trim(customConfigPath);
        if (!GenUtils.isEmpty(customConfigPath)) {
            // The name is resolved under /config, so "qa.properties" loads /config/qa.properties.
            loadFromResource(properties, ROOT_FOLDER + "/" + customConfigPath);
        }
        return properties;
    }

    private static void loadFromResource(Properties properties, String resourcePath) {
        // The leading slash makes the path absolute on the classpath. A missing resource gives a
        // null stream, which try-with-resources accepts without calling close.
        try (InputStream in = PefPropertyProvider.class.getResourceAsStream(resourcePath)) {
            if (in != null) {
                System.out.println("ResourcePropertyLoader loads properties from: " + resourcePath);
                properties.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
