package com.belvodex.istf.config;

import com.belvodex.istf.exceptions.IstfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Loads properties from all .properties files found in the base config folder.
 * If test.customprops property is given in any property file, or System set,
 * loading continues from the folder or properties file provided via test.customprops.
 */
@Deprecated
public class FileBasedPropertyLoader implements PropertyLoader {
    /**
     * Static and shared by all instances; load() only drops a trailing separator from it.
     */
    private static String propsStorePath = FilenameUtils.separatorsToSystem("src\\test\\resources\\config\\");
    protected final Properties props = new Properties();

    @Override
    public Properties load() {
        // Drop one trailing separator so later "path + separator + name" joins do not double it.
        if (propsStorePath.endsWith(File.separator)) {
            propsStorePath = propsStorePath.substring(0, propsStorePath.length() - 1);
        }
        loadCurrentFolderContent(propsStorePath);
        String customConfigPath = props.getProperty("test.customprops");

        // A system property overrides any test.customprops value read from the files.
        if (System.getProperty("test.customprops") != null) {
            customConfigPath = System.getProperty("test.customprops");
        }
        if (customConfigPath != null) {
            loadCustomProperties(customConfigPath);
        }

        return props;
    }

    private void loadCustomProperties(String partPath) {
        String preparedPartPath = FilenameUtils.separatorsToSystem(partPath);
        String slash = File.separator;
        if (preparedPartPath.endsWith(slash)) {
            preparedPartPath = preparedPartPath.substring(0, preparedPartPath.length() - 1);
        }
        // Each path segment becomes a folder level whose .properties files are loaded in turn,
        // parent first, so deeper files override shallower ones.
        String[] folders = preparedPartPath.split(Pattern.quote(slash));
        if (new File(propsStorePath + slash + preparedPartPath).isDirectory()) {
            String folderPath = propsStorePath;
            for (String f : folders) {
                // The assignment moves folderPath down one level per segment, so each segment
                // is resolved against the previous one.
                loadCurrentFolderContent(folderPath = folderPath + slash + f);
            }
        } else {
            String tempPath = propsStorePath;
            // Length minus 2 stops before the parent folder of the file; for "a/b/c.properties"
            // only "a" is loaded, then the file itself.
            for (int i = 0; i < folders.length - 2; i++) {
                tempPath = tempPath + slash + folders[i];
                loadCurrentFolderContent(tempPath);
            }
            loadSingleFile(propsStorePath + slash + preparedPartPath);
        }
    }

    private void loadCurrentFolderContent(String path) {
        String slash = File.separator;
        File dir = new File(path);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".properties");
            }
        };
        // list returns null when the path is missing or not a folder, which is treated as nothing
        // to load.
        String[] files = dir.list(filter);
        if (files == null) {
            return;
        }
        // Sorted by name so the override order among files in one folder is stable; later names
        // win.
        Arrays.sort(files);
        for (String file : files) {
            loadSingleFile(path + slash + file);
        }
    }

    private void loadSingleFile(String fullFileName) {
        File localFile = new File(fullFileName);
        // A directory path is skipped silently; a failed read throws IstfException.
        if (!localFile.isDirectory()) {
            try (FileInputStream fis = new FileInputStream(localFile.getAbsolutePath())) {
                props.load(fis);
            } catch (IOException e) {
                throw new IstfException("Exception's happend trying to load props from: " + fullFileName, e);
            }
        }
    }

}
