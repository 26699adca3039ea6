/*
 * Builds one Properties object from three sources in turn, each later load overwriting keys set
 * earlier: every .properties file in a list of store folders, then an optional custom path, then
 * optionally all system properties. The store list is either the single trimmed
 * props.store.relpath value or, when that is empty, the main and/or test resource folders enabled
 * by two switches. load resolves each store folder against FileUtils.getCurrentDirectoryPath and
 * reads it through loadCurrentFolderContent and loadSingleFile. It then passes the still-relative
 * store list to loadCustomProperties. All switches are read from system properties once, at class
 * initialization.
 */
package com.belvodex.istf.exec.commons.property;

import com.belvodex.istf.exec.commons.util.FileUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads properties from path(s) having relative path {@link #PROPS_STORE_REL_PATH} in current folder path;
 * Path to store root defined by 'props.store.relpath' system property
 * (relative to current root folder)
 */
public class FileBasedPropertyLoader implements PropertyLoader {
    private static final Logger log = LoggerFactory.getLogger(FileBasedPropertyLoader.class);

    private static final String FILE_SEPARATOR = File.separator;

    /**
     * Relative path to props store root folder. If not set, 'istestresources' or 'ismainresources' property is used
     */
    private static final String PROPS_STORE_REL_PATH_PROPERTY = "props.store.relpath";
    /**
     * Allow main resources usage
     */
    private static final String ALLOW_MAIN_RESOURCES_PROPERTY = "props.ismainresources";
    /**
     * Allow test resources usage
     */
    private static final String ALLOW_TEST_RESOURCES_PROPERTY = "props.istestresources";
    private static final String ALLOW_SYSTEM_PROPERTIES_PROPERTY = "props.allow-system-properties";
    /**
     * Read once when the class loads, so later changes to the system property do not affect this
     * loader.
     */
    private static final String PROPS_STORE_REL_PATH = getSystemProperty(PROPS_STORE_REL_PATH_PROPERTY);
    private static final boolean ALLOW_MAIN_RESOURCES = getBooleanSystemProperty(ALLOW_MAIN_RESOURCES_PROPERTY, false);
    /**
     * Test resources and system properties default to on and main resources to off, so with
     * nothing set only src/test/resources/config is scanned.
     */
    private static final boolean ALLOW_TEST_RESOURCES = getBooleanSystemProperty(ALLOW_TEST_RESOURCES_PROPERTY, true);
    private static final boolean ALLOW_SYSTEM_PROPERTIES = getBooleanSystemProperty(ALLOW_SYSTEM_PROPERTIES_PROPERTY, true);

    private static final String PROPERTIES_FILE_EXTENSION = ".properties";

    private static final String DEFAULT_MAIN_STORE_REL_PATH = "src/main/resources/";
    private static final String DEFAULT_TEST_STORE_REL_PATH = "src/test/resources/config/";
    /**
     * Name of the property holding the custom properties path
     */
    private static final String CUSTOM_PROPS_PATH_PROPERTY = "test.customprops";

    @Override
    public Properties load() {
        log.debug("--- 'PefPropertyProvider.FileBasedPropertyLoader load' BEGIN ---");
        log.debug(String.format("%-50s : %s", PROPS_STORE_REL_PATH_PROPERTY, PROPS_STORE_REL_PATH != null ? PROPS_STORE_REL_PATH : "undefined"));
        log.debug(String.format("%-50s : %s", ALLOW_MAIN_RESOURCES_PROPERTY, ALLOW_MAIN_RESOURCES));
        log.debug(String.format("%-50s : %s", ALLOW_TEST_RESOURCES_PROPERTY, ALLOW_TEST_RESOURCES));
        log.debug(String.format("%-50s : %s", ALLOW_SYSTEM_PROPERTIES_PROPERTY, ALLOW_SYSTEM_PROPERTIES));

        List<String> propsStorePaths = new ArrayList<>();

        String propsStoreRelPath = GenUtils.trim(PROPS_STORE_REL_PATH);
        if (!GenUtils.isEmpty(propsStoreRelPath)) {
            // An explicit store path replaces both defaults instead of adding to them.
            propsStorePaths.add(updateFilePathSeparators(propsStoreRelPath, false));
        }
        if (propsStorePaths.isEmpty()) {
            if (ALLOW_MAIN_RESOURCES) {
                propsStorePaths.add(updateFilePathSeparators(DEFAULT_MAIN_STORE_REL_PATH, false));
            }
            if (ALLOW_TEST_RESOURCES) {
                propsStorePaths.add(updateFilePathSeparators(DEFAULT_TEST_STORE_REL_PATH, false));
            }
        }

        Properties properties = new Properties();
        log.debug("propsStorePaths({}){}", propsStorePaths.size(), GenUtils.getColon(propsStorePaths));
        for (String storePath : propsStorePaths) {
            // Store paths only become absolute here, prefixed with the current directory and
            // stripped of one trailing separator. For example, src/test/resources/config/ becomes
            // <current dir>/src/test/resources/config.
            String absoluteStorePath = updateFilePathSeparators(FileUtils.getCurrentDirectoryPath() + FILE_SEPARATOR + storePath, true);
            log.debug(String.format("%-50s : %s", storePath, absoluteStorePath));
            loadCurrentFolderContent(properties, absoluteStorePath);
        }

        // When choosing the custom path, a system property takes precedence over a value found in
        // the loaded files.
        String customConfigPath = getSystemProperty(CUSTOM_PROPS_PATH_PROPERTY);
        if (customConfigPath == null) {
            customConfigPath = properties.getProperty(CUSTOM_PROPS_PATH_PROPERTY);
        }

        if (customConfigPath != null) {
            loadCustomProperties(properties, customConfigPath, propsStorePaths);
        }

        // This runs after the custom files, so with the switch on, a system property overrides
        // even custom values.
        if (ALLOW_SYSTEM_PROPERTIES) {
            // system properties overrides properties from config files
            properties.putAll(System.getProperties());
        }

        // Names are copied into a TreeSet so the trace output lists them alphabetically.
        if (log.isTraceEnabled()) {
            Set<String> propertyNames = new TreeSet<>(properties.stringPropertyNames());
            log.trace("PefPropertyProvider.properties({}){}", propertyNames.size(), GenUtils.getColon(propertyNames));
            for (String propertyName : propertyNames) {
                log.trace(String.format("%-50s : %s", propertyName, properties.getProperty(propertyName)));
            }
        }

        log.debug("--- 'PefPropertyProvider.FileBasedPropertyLoader load' END ---");
        return properties;
    }

    /**
     * Receives the relative store paths, so new File resolves them against the process working
     * directory rather than the absolute form built in load.
     */
    private static void loadCustomProperties(Properties properties, String partPath, List<String> propsStorePaths) {
        String preparedPartPath = updateFilePathSeparators(partPath, true);
        // Pattern.quote is needed because a backslash separator would otherwise be read by split
        // as a regex escape.
        String[] folders = preparedPartPath.split(Pattern.quote(FILE_SEPARATOR));

        for (String propsStorePath : propsStorePaths) {
            String propsStorePartPath = propsStorePath + FILE_SEPARATOR + preparedPartPath;
            File file = new File(propsStorePartPath);
            // The custom path is tried under every store folder; a store where it is absent or
            // unreadable is simply skipped.
            if (!file.exists() || !file.canRead()) {
                // skip if can't read because of not existence or permissions
                continue;
            }

            // 1. from root to last folder in relative path
            // 2. from root to folder in before path, and then specified file
            StringBuilder tmpPath = new StringBuilder(propsStorePath);
            if (file.isDirectory()) {
                // For a directory a/b this loads store/a and then store/a/b, so deeper folders
                // override shallower ones.
                for (String folder : folders) {
                    tmpPath.append(FILE_SEPARATOR).append(folder);
                    loadCurrentFolderContent(properties, tmpPath.toString());
                }
            } else {
                // The bound stops two entries short of the end. For a/b/c.properties only store/a
                // is loaded before the file itself; for a bare file name, or a path with one
                // folder, no folder is loaded.
                for (int i = 0; i < folders.length - 2; i++) {
                    tmpPath.append(FILE_SEPARATOR).append(folders[i]);
                    loadCurrentFolderContent(properties, tmpPath.toString());
                }
                loadSingleFile(properties, propsStorePartPath);
            }
        }
    }

    private static void loadCurrentFolderContent(Properties properties, String folderPath) {
        File folder = new File(folderPath);
        FilenameFilter filter = (dir, fileName) -> fileName.endsWith(PROPERTIES_FILE_EXTENSION);
        // File.list returns null when the folder does not exist or is not a directory, so a
        // missing store folder is a silent no-op.
        String[] filePaths = folder.list(filter);
        if (filePaths == null) {
            return;
        }

        // Sorting fixes the load order by file name, so when two files define the same key, the
        // alphabetically later file wins.
        Arrays.sort(filePaths);
        for (String filePath : filePaths) {
            loadSingleFile(properties, folderPath + FILE_SEPARATOR + filePath);
        }
    }

    private static void loadSingleFile(Properties properties, String absoluteFilePath) {
        File file = new File(absoluteFilePath);
        // Missing, unreadable or directory paths are skipped silently. A failure while reading an
        // existing file is rethrown as a RuntimeException and aborts the whole load.
        if (file.exists() && file.canRead() && !file.isDirectory()) {
            log.debug("Loading of properties from file: {}", file.getAbsolutePath());
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception e) {
                throw new RuntimeException("Exception happened while trying to load props from file: " + absoluteFilePath, e);
            }
        }
    }

    private static String updateFilePathSeparators(String filePath, boolean removeEndSeparator) {
        String resFilePath = FileUtils.convertSeparatorsToSystem(filePath);
        // Removes at most one trailing separator, and only when asked.
        if (removeEndSeparator && resFilePath.endsWith(FILE_SEPARATOR)) {
            resFilePath = resFilePath.substring(0, resFilePath.length() - FILE_SEPARATOR.length());
        }
        return resFilePath;
    }

    private static String getSystemProperty(String propertyName) {
        return GenUtils.getSystemProperty(propertyName);
    }

    private static boolean getBooleanSystemProperty(String propertyName, boolean defaultValue) {
        final String value = GenUtils.getSystemProperty(propertyName);
        // Boolean.parseBoolean treats anything except "true" (in any case) as false, so "yes"
        // turns a switch off. Only an absent property falls back to the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
