package com.belvodex.istf.webdriver;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.controls.waiters.Waiters;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Static facade over the active IFileDownloader; all calls go through the instance chosen in the
 * static block.
 */
public final class Downloads {

    @ClassConfigurator.Configurable(byClassName = true)
    private static IFileDownloader fileDownloader;

    /**
     * Default wait strategy to use when downloading files. Can be overridden via {@link ClassConfigurator}
     */
    @ClassConfigurator.Configurable(byClassName = true)
    private static Supplier<WaitStrategy> fileDownloadWaitStrategy = () -> WaitStrategies.fixedWait(20, TimeUnit.SECONDS);

    /**
     * Default stop strategy to use when downloading files. Can be overridden via {@link ClassConfigurator}
     */
    @ClassConfigurator.Configurable(byClassName = true)
    private static Supplier<StopStrategy> fileDownloadStopStrategy = () -> StopStrategies.stopAfterAttempt(3);

    private Downloads() {
    }

    static {
        ClassConfigurator configurator = new ClassConfigurator(Downloads.class);
        configurator.applyConfiguration();
        // Configuration runs first so an explicitly configured downloader wins; the hub URL is
        // only checked as a fallback.
        if (fileDownloader == null) {
            // No hub URL means the browser runs on this machine, so files are read from the local
            // downloads directory; otherwise they are fetched from the remote session.
            if (StringUtils.isBlank(PropertyProvider.getProperty("webdriver.hub.url"))) {
                fileDownloader = new LocalFileDownloader();
            } else {
                fileDownloader = new SelenoidFileDownloader();
            }
        }
    }

    /**
     * Find file in downloads directory by name or pattern
     * <p>
     * "data*.json" pattern is supported
     * <p>
     * "exact_file.ext" exact name is supported
     *
     * @param fileNameOrPattern - file name or pattern w/ wildcards
     * @return a file with the given name or matching the pattern
     */

    public static Optional<File> getFile(String fileNameOrPattern) {
        // Copies into the JVM temporary directory when no target is given.
        return getFile(fileNameOrPattern, System.getProperty("java.io.tmpdir"));
    }

    /**
     * Find file in downloads directory by name or pattern and place it under target directory
     * <p>
     * "data*.json" pattern is supported
     * <p>
     * "exact_file.ext" exact name is supported
     *
     * @param fileNameOrPattern - file name or pattern w/ wildcards
     * @param targetDir         - file will be copied to this directory
     * @return a file with the given name or matching the pattern; {@link IstfException} is thrown if it cannot be obtained
     */
    public static Optional<File> getFile(String fileNameOrPattern, String targetDir) {
        // give browser some time to download file
        Waiters.SLEEP(PropertyProvider.getProperty("test.downloadfiles.delay", 1000L)).go();
        // An empty Optional counts as a failed attempt; with the defaults that is up to 3 attempts
        // 20 seconds apart, about 40 seconds of waiting after the initial delay.
        try {
            Retryer<Optional<File>> retryer = RetryerBuilder.<Optional<File>> newBuilder()
                    .retryIfResult((given) -> !given.isPresent())
                    .withWaitStrategy(fileDownloadWaitStrategy.get())
                    .withStopStrategy(fileDownloadStopStrategy.get())
                    .build();
            // Exceptions thrown by the downloader, and running out of attempts, both surface as
            // IstfException rather than an empty result.
            return retryer.call(() -> fileDownloader.getFile(fileNameOrPattern, targetDir));
        } catch (ExecutionException | RetryException e) {
            throw new IstfException("Failed to download file " + fileNameOrPattern, e);
        }
    }

    /**
     * List all files in current downloads dir
     * <p>
     * Be careful if you have old files in downloads!
     *
     * @return a list of file names in downloads dir
     */
    public static List<String> listFiles() {
        // Lists whatever is in the downloads location, including files left over from earlier
        // tests.
        return fileDownloader.listFiles();
    }

    /**
     * List all files in downloads dir and return their copies in tmp dir
     *
     * @return a list of file copies
     */
    public static List<File> getAllFiles() {
        return getAllFiles(System.getProperty("java.io.tmpdir"));
    }

    /**
     * List all files in downloads dir and return their copies in specified dir
     *
     * @param targetDir - directory where to store files
     * @return a list of file copies
     */
    public static List<File> getAllFiles(String targetDir) {
        return fileDownloader.getAllFiles(targetDir);
    }
}
