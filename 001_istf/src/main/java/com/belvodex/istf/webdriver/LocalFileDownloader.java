/*
 * Serves files that a browser saved to a directory on the same machine. The directory comes from
 * the property test.downloadfiles.location. A name or wildcard pattern is matched against that
 * directory, and the match is copied into the target directory.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Used to get files downloaded to local machine by browser run on the same machine
 */
public class LocalFileDownloader implements IFileDownloader {

    /**
     * Resolved once, when the class loads, so later changes to the property have no effect.
     */
    private static final File downloadsDir = new File(PropertyProvider.getProperty("test.downloadfiles.location"));

    @Override
    public Optional<File> getFile(String fileName, String targetDir) {
        // WildcardFileFilter takes exact names as well as * and ? patterns. File.list returns null
        // when the directory is missing or is not a directory, which is why null is checked.
        String[] matches = downloadsDir.list(new WildcardFileFilter(fileName));
        if (matches != null && matches.length != 0) {
            // When several names match, only the first entry returned by File.list is used, and
            // that order is not guaranteed.
            File srcFile = new File(downloadsDir, matches[0]);
            File destFile = new File(targetDir, matches[0]);
            try {
                FileUtils.copyFile(srcFile, destFile);
            } catch (IOException e) {
                // A copy failure is raised as an exception, unlike a missing file, which gives an
                // empty Optional.
                throw new IstfException("Failed to copy file " + fileName + " to " + targetDir, e);
            }
            return Optional.of(destFile);
        }
        return Optional.empty();
    }

    @Override
    public List<String> listFiles() {
        // Directories are skipped. A missing downloads directory yields null, which becomes an
        // empty list.
        File[] files = downloadsDir.listFiles(f -> !f.isDirectory());
        if (files == null) {
            return new ArrayList<>();
        }

        return Arrays.stream(files)
                .map(File::getName)
                .collect(Collectors.toList());
    }
}
