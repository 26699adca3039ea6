/*
 * Static registry that fans each storage operation out to every registered ITestStorage. On class
 * load it reads storage.names.rest, creates a RestTestStorage for each name and keeps only those
 * that report enabled. Write operations return true only when every storage succeeds, which also
 * makes them return true when none is registered. getRun returns null unless every storage returns
 * the run.
 */
package com.belvodex.istf.utils.teststorage.storages;

import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.utils.teststorage.models.Attachment;
import com.belvodex.istf.utils.teststorage.models.Run;
import com.belvodex.istf.utils.teststorage.models.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestStorageManager {

    private static final Logger log = LoggerFactory.getLogger(TestStorageManager.class);

    /**
     * Must be declared before the static block below, because textual initialization order means
     * registerTestStorage would otherwise see a null set.
     */
    private static Set<ITestStorage> testStorages = new HashSet<ITestStorage>();

    private static Set<String> restStorages = getStorageNames("storage.names.rest");

    static {
        for (String storage : restStorages) {
            registerTestStorage(new RestTestStorage(storage));
        }
    }

    /**
     * Splits on commas with the surrounding spaces removed, so "a, b ,a" gives {a, b}; duplicates
     * collapse and an empty or missing property gives no storages.
     */
    private static Set<String> getStorageNames(String propertyToRead) {
        String names = PropertyProvider.getProperty(propertyToRead, "");
        Set<String> result = new HashSet<String>();
        if (!names.isEmpty()) {
            String[] storageNames = names.split("\\s*,\\s*");
            result.addAll(Arrays.asList(storageNames));
        }

        return result;
    }

    /**
     * isEnabled is checked only once, here; disabled storages are logged and dropped, not kept for
     * later.
     */
    public static void registerTestStorage(ITestStorage storage) {
        if (storage.isEnabled()) {
            log.info("Registering storage '" + storage.getName() + "' (" + storage.getClass().getSimpleName() + ")");
            testStorages.add(storage);
        } else {
            log.info("Storage '" + storage.getName() + "' (" + storage.getClass().getSimpleName() + ") is disabled");
        }
    }

    public static boolean createRun(Run run) {
        log.debug("CREATING RUN " + run.getId().toString());
        boolean result = true;
        for (ITestStorage storage : testStorages) {
            // &= does not short-circuit, so every storage is still called after one fails.
            result &= storage.createRun(run);
        }

        return result;
    }

    public static boolean updateRun(Run run) {
        log.debug("UPDATING RUN " + run.getId().toString());
        boolean result = true;
        for (ITestStorage storage : testStorages) {
            result &= storage.updateRun(run);
        }

        return result;
    }

    public static boolean createTest(Test test, List<Attachment> attachments) {
        log.debug("CREATING TEST " + test.getId().toString());
        boolean result = true;

        // Stamps the caller's attachment objects with the test's run id and invocation id before
        // any storage sees them; every storage receives the same list.
        for (Attachment att : attachments) {
            att.setRunId(test.getRunId());
            att.setTestInvocationId(test.getId());
        }

        for (ITestStorage storage : testStorages) {
            result &= storage.createTest(test, attachments);
        }

        return result;
    }

    /**
     * Stops at the first storage that returns null. Otherwise it returns the run from whichever
     * storage the HashSet yields last, and that order is not defined. With no storages registered
     * it returns null without a warning.
     */
    public static Run getRun(String id) {
        log.debug("RETRIEVING RUN " + id);
        Run currentRun = null;
        boolean readFailure = false;
        for (ITestStorage storage : testStorages) {
            Run tempRun = storage.getRun(id);
            if (tempRun == null) {
                readFailure = true;
                break;
            }

            currentRun = tempRun;
        }

        if (readFailure) {
            log.warn("One or more of the registered storages does not have run " + id);
            return null;
        }

        return currentRun;
    }

    public static boolean createAttachment(Attachment attachment) {
        boolean result = true;
        log.debug("CREATING RUN ATTACHMENT " + attachment.getId());
        for (ITestStorage storage : testStorages) {
            // Non-short-circuit &= again, so each storage receives the attachment regardless of
            // earlier failures.
            result &= storage.createAttachment(attachment);
        }
        return result;
    }

}
