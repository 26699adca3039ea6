/*
 * Contract each storage backend implements: create, update and fetch runs, record a test with its
 * attachments and upload single attachments, with booleans reporting success; isEnabled and
 * getName decide registration and label log lines.
 */
package com.belvodex.istf.utils.teststorage.storages;

import com.belvodex.istf.utils.teststorage.models.Attachment;
import com.belvodex.istf.utils.teststorage.models.Run;
import com.belvodex.istf.utils.teststorage.models.Test;

import java.util.List;

public interface ITestStorage {

    public boolean createRun(Run run);

    public boolean updateRun(Run run);

    public Run getRun(String id);

    public boolean createTest(Test test, List<Attachment> attachments);

    public boolean createAttachment(Attachment attachment);

    public boolean isEnabled();

    public String getName();
}
