/*
 * Fetches files from a remote download listing through SelenoidHelper, keyed by the current
 * browser session id from BrowserController. A pattern is resolved in two steps: first the remote
 * names are listed and the first match is found, then that name is fetched exactly. With no active
 * session, getFile returns empty and listFiles returns an empty list.
 */
package com.belvodex.istf.webdriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Used to get files downloaded to selenoid machine using selenoid running on another machine
 */
public class SelenoidFileDownloader implements IFileDownloader {

    protected SelenoidHelper selenoidHelper;

    {
        // The helper maps a session id to the path "/download/" followed by that id.
        selenoidHelper = new SelenoidHelper(sid -> "/download/" + sid);
    }

    @Override
    public Optional<File> getFile(String fileNameOrPattern, String targetDir) {
        // Only * and ? count as wildcards. Any other string is fetched directly as an exact name.
        if (fileNameOrPattern.contains("?") || fileNameOrPattern.contains("*")) {
            // first find file that matches pattern
            return listFiles().stream()
                    .filter(s -> {
                        return FilenameUtils.wildcardMatch(s, fileNameOrPattern);
                    })
                    .findFirst()
                    // then perform get by full name
                    .flatMap(fname -> {
                        return this.getFile(fname, targetDir);
                    });
        }
        // With no session id, flatMap returns an empty Optional and nothing is requested.
        return BrowserController.getSessionId().flatMap((sid)->{
            return selenoidHelper.get(sid, fileNameOrPattern, SelenoidHelper.buildFileGetter(fileNameOrPattern, targetDir));
        });
    }

    @Override
    public List<String> listFiles() {
        return BrowserController.getSessionId().flatMap((sid) -> {
            // The empty name asks for the directory listing itself, which fileLister turns into
            // file names.
            return selenoidHelper.get(sid, "", this::fileLister);
        }).orElse(
                new ArrayList<>()
        );
    }

    /**
     * Keeps only lines that are whole anchor elements, then strips the opening and closing a tags
     * to leave the link text. For example, <a href="x.csv">x.csv</a> becomes x.csv.
     */
    protected List<String> fileLister(InputStream is) {
        return new BufferedReader(new InputStreamReader(is)).lines()
                .filter(s -> s.matches("<a.*>.*</a>"))
                .map(s -> s.replaceAll("</*a[^>]*>", ""))
                .collect(Collectors.toList());
    }
}
