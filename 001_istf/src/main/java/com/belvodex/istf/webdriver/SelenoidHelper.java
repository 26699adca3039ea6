/*
 * Fetches a file that the hub keeps for a session over plain HTTP. The URL is the hub address
 * without "/wd/hub", then the path that the constructor's function makes from the session id, then
 * the file name. A processor turns the response stream into a result. Non-200 answers and I/O
 * failures give an empty Optional and are only logged at debug level. buildFileGetter supplies a
 * processor that saves the stream to a file.
 */
package com.belvodex.istf.webdriver;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads what a remote hub (webdriver.hub.url) keeps of a browser session, such as its downloads,
 * from {@code <hub without /wd/hub><session path>/<file name>}.
 */
public class SelenoidHelper {

    private static final Logger log = LoggerFactory.getLogger(SelenoidHelper.class);

    private final Function<String, String> sessionPath;

    public SelenoidHelper(Function<String, String> sessionPath) {
        this.sessionPath = sessionPath;
    }

    /**
     * @return what the processor makes of the file, empty when the hub does not give it
     */
    public <T> Optional<T> get(String sessionId, String fileName, Function<InputStream, T> processor) {
        String hub = StringUtils.removeEnd(StringUtils.removeEnd(PropertyProvider.getProperty("webdriver.hub.url"), "/"), "/wd/hub");
        String url = hub + sessionPath.apply(sessionId) + "/" + fileName;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.debug("{} answered {}", url, connection.getResponseCode());
                return Optional.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                // The stream is closed as soon as the processor returns, so the processor must
                // read it fully; a null result gives empty.
                return Optional.ofNullable(processor.apply(in));
            }
        } catch (IOException e) {
            // Only IOException is caught, so an IstfException thrown by a processor, such as a
            // failed save, propagates to the caller.
            log.debug("Cannot get " + url, e);
            return Optional.empty();
        }
    }

    public static Function<InputStream, File> buildFileGetter(String fileName, String targetDir) {
        return in -> {
            File file = new File(targetDir, fileName);
            try {
                // Creates missing parent folders and overwrites an existing file of the same name.
                FileUtils.copyInputStreamToFile(in, file);
            } catch (IOException e) {
                throw new IstfException("Cannot save " + file, e);
            }
            return file;
        };
    }
}
