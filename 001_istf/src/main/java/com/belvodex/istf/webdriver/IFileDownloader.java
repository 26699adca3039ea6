/*
 * Sets the contract for fetching a downloaded file, by exact name or pattern, into a target
 * directory and for listing the names of downloaded files.
 */
package com.belvodex.istf.webdriver;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Abstraction layer on different settings storing downloads
 */
public interface IFileDownloader {
    Optional<File> getFile(String fileNameOrPattern, String targetDirectory);

    List<String> listFiles();

    /**
     * Calls getFile for each listed name and drops any that come back empty, so the result can be
     * shorter than listFiles.
     */
    default List<File> getAllFiles(String targetDir) {
        return listFiles().stream()
                .map(fname -> this.getFile(fname, targetDir))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }
}
