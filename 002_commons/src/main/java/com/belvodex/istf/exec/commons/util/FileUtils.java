package com.belvodex.istf.exec.commons.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file, path and properties helpers. Failures show up as IOException or RuntimeException
 * with the path in the message.
 */
public final class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * "." resolves against the process working directory each time its absolute path is taken.
     */
    private static final File CURRENT_DIRECTORY = new File(".");

    /**
     * A path on the file system is used first; otherwise the path is looked up as a class-relative
     * resource, and a missing resource throws.
     */
    public static String getFileURI(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.toURI().toString();
        }
        URL url = FileUtils.class.getResource(filePath);
        if (url == null) {
            throw new RuntimeException(String.format("File is not found at the path: %s", filePath));
        }
        return url.toString();

    }

    public static String getCurrentDirectoryPath() {
        return CURRENT_DIRECTORY.getAbsolutePath();
    }

    // Returns the parent directory of the location the class was loaded from,
    // or the current directory if that location does not exist or has no parent.
    public static String getClassHomePath(Class<?> targetClass) {
        // getCodeSource can be null for classes from the bootstrap loader, which would cause a
        // NullPointerException here.
        URL url = targetClass.getProtectionDomain().getCodeSource().getLocation();
        File file;
        try {
            file = new File(url.toURI());
        } catch (URISyntaxException e) {
            // URLs with characters that are not valid in a URI fall back to the raw path, which
            // may still contain escapes such as %20.
            file = new File(url.getPath());
        }
        if (file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        } else {
            file = CURRENT_DIRECTORY;
        }
        return file.getAbsolutePath();
    }

    public static String convertSeparatorsToSystem(String filePath) {
        return FilenameUtils.separatorsToSystem(filePath);
    }

    /**
     * Close failures are logged at trace level and otherwise ignored, so callers never see them.
     */
    public static void closeCloseable(Closeable obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.close();
        } catch (Exception e) {
            log.trace(e.toString(), e);
        }
    }

    /**
     * @param propertyName      should not be null
     * @param resourceName      should not be null
     * @return property value
     */
    public static String loadPropertyFromResource(String propertyName, String resourceName) {
        // Uses class-relative lookup: a name without a leading "/" resolves against this class's
        // package.
        try {
            Properties properties = loadPropertiesFromResource(resourceName, false);
            return properties.getProperty(propertyName);
        } catch (Exception e) {
            // A missing property returns null and is not an error; only failures to load the
            // resource throw.
            throw new RuntimeException(String.format("Cannot read the property (property: '%s', resource: '%s')",
                    propertyName, resourceName), e);
        }
    }

    /**
     * @param resourceName      should not be null
     * @param fromClassLoader   should be true if resource should be loaded from ClassLoader
     * @return new loaded properties
     * @throws IOException      if the resource cannot be found or read
     */
    public static Properties loadPropertiesFromResource(String resourceName, boolean fromClassLoader) throws IOException {
        // The class loader path has no leading "/" and resolves from the classpath root; the class
        // path resolves relative to this package.
        try (InputStream in = fromClassLoader ? FileUtils.class.getClassLoader().getResourceAsStream(resourceName)
                                              : FileUtils.class.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IOException(String.format("Failed to locate resource: %s", resourceName));
            }
            return loadProperties(in);
        }
    }

    /**
     * @param propertyName      should not be null
     * @param filePath          should not be null
     * @return property value
     */
    public static String loadPropertyFromFile(String propertyName, String filePath) {
        try {
            Properties properties = loadPropertiesFromFile(filePath);
            return properties.getProperty(propertyName);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Cannot read the property (property: '%s', filePath: '%s')",
                    propertyName, filePath), e);
        }
    }

    /**
     * @param filePath          should not be null
     * @return new loaded properties
     * @throws IOException      if file cannot be read (IO exceptions)
     */
    public static Properties loadPropertiesFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        // The flags are captured once so that the error message reports the same state that was
        // tested.
        final boolean fileExists = file.exists();
        final boolean canRead = file.canRead();
        final boolean isFile = file.isFile();
        if (fileExists && canRead && isFile) {
            try (InputStream in = new FileInputStream(file)) {
                log.debug("Loading of properties from file: {}", file.getAbsolutePath());
                return loadProperties(in);
            }
        }
        throw new IOException(String.format("Cannot read the file: '%s' (exists: %b, canRead: %b, isFile: %b)",
                file.getAbsolutePath(), fileExists, canRead, isFile));
    }

    /**
     * This method attempts to load properties from a file (check {@link #loadPropertiesFromFile(String)}),
     * if success, properties are returned, otherwise try to load properties from resource
     * (check {@link #loadPropertiesFromResource(String, boolean)}).
     *
     * @param filePath          should not be null
     * @return new loaded properties
     * @throws RuntimeException if properties cannot be loaded neither from the file nor from the resource
     */
    public static Properties loadPropertiesFromFileOrResource(String filePath) {
        Properties properties = null;
        RuntimeException failure = null;
        try {
            // The file failure is kept and rethrown if the resource lookup also fails, so the
            // caller sees why the file could not be read.
            properties = loadPropertiesFromFile(filePath);
        } catch (Exception e) {
            failure = new RuntimeException(e.getMessage(), e);
        }
        if (properties == null) {
            try {
                // The resource is looked up through the class loader, so the file path string is
                // used as a classpath-root name.
                properties = loadPropertiesFromResource(filePath, true);
            } catch (Exception e) {
                log.trace(e.getMessage(), e); // print stacktrace
                throw failure;
            }
        }
        return properties;
    }

    /**
     * Does not close the stream; the caller owns it.
     */
    public static Properties loadProperties(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
    }
}
