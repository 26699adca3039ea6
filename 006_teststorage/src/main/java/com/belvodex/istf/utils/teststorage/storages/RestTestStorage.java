/*
 * Sends runs, tests and attachments as JSON over HTTP to an endpoint configured per storage name,
 * using one Jersey client per instance. Every request sits between WaitMeters.activate and
 * WaitMeters.capture under the TEST_ANALYTICS meter, with capture in a finally block so each
 * activation is paired even when the call throws. Responses pass through processResponse, which
 * treats any 2xx status as success. Transport and parse failures are logged instead of thrown, so
 * callers only see false or null. Attachments go out as multipart form data and are gzipped in
 * memory when their file extension is listed in storage.gzipAttachmentExtensions.
 */
package com.belvodex.istf.utils.teststorage.storages;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.utils.meters.Measurement;
import com.belvodex.istf.utils.meters.MeasurementTotal;
import com.belvodex.istf.utils.meters.WaitMeters;
import com.belvodex.istf.utils.teststorage.models.Attachment;
import com.belvodex.istf.utils.teststorage.models.Run;
import com.belvodex.istf.utils.teststorage.models.Test;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestTestStorage implements ITestStorage {

    private static final Logger log = LoggerFactory.getLogger(RestTestStorage.class);

    /**
     * Starts at 0, which Jersey treats as no timeout; the static block below can overwrite it.
     */
    @ClassConfigurator.Configurable
    private static int CONNECT_TIMEOUT = 0;

    @ClassConfigurator.Configurable
    private static int READ_TIMEOUT = 0;

    /**
     * Meter name shared by every request in this class; it is registered once in the static block
     * before any activate or capture call.
     */
    private static final String TEST_ANALYTICS = "TEST_ANALYTICS";

    static {
        // Static initializers run in textual order, so the timeout defaults above are assigned
        // first and this configuration overwrites them. Moving the field declarations below this
        // block would reset the timeouts to 0.
        new ClassConfigurator(RestTestStorage.class).applyConfiguration();
        WaitMeters.register(TEST_ANALYTICS);
    }

    private static List<String> gzipExtensions;

    static {
        // Comma-separated list of extensions without the dot, matched against
        // FilenameUtils.getExtension. For example "log,txt" gives ["log","txt"], so "out/run.log"
        // yields "log" and is gzipped. Entries are not trimmed, so with "log, txt" the second
        // entry is " txt" and never matches.
        String supportedExtensions = PropertyProvider.getProperty("storage.gzipAttachmentExtensions");

        if (StringUtils.isBlank(supportedExtensions)) {
            // A blank or missing property leaves the list empty, so no attachment is gzipped.
            gzipExtensions = new ArrayList<String>();
        } else {
            gzipExtensions = Arrays.asList(supportedExtensions.split(","));
        }
    }

    /**
     * Builds per-storage property keys: for storage "main", ENDPOINT.get reads
     * "storage.main.endpoint" and ENABLED.get reads "storage.main.enabled".
     */
    private enum Properties {
        ENABLED("enabled"),
        ENDPOINT("endpoint");

        String property;

        Properties(String property) {
            this.property = property;
        }

        public String get(String storageName) {
            return PropertyProvider.getProperty("storage." + storageName + "." + this.property);
        }
    }

    /**
     * Writes a Timestamp as a plain number of epoch milliseconds and reads it back the same way,
     * so the two directions round-trip.
     */
    private static class GsonTimestampAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {
        @Override
        public synchronized JsonElement serialize(Timestamp value, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(value.getTime());
        }

        @Override
        public Timestamp deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            return new Timestamp(jsonElement.getAsLong());
        }
    }

    /**
     * Writes a Measurement as a two-element array [millis, count]; millis 1500 with count 3
     * becomes [1500,3]. Reading takes index 0 and index 1 and always returns a MeasurementTotal,
     * whatever the original subtype was.
     */
    private static class GsonMeasurementAdapter implements JsonSerializer<Measurement>, JsonDeserializer<Measurement> {

        @Override
        public JsonElement serialize(Measurement src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray array = new JsonArray();
            array.add(new JsonPrimitive(src.getMillis()));
            array.add(new JsonPrimitive(src.getCount()));

            return array;
        }

        @Override
        public Measurement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonArray array = json.getAsJsonArray();
            return new MeasurementTotal(array.get(0).getAsLong(), array.get(1).getAsLong());
        }
    }

    private final WebTarget rootTarget;
    private final WebTarget runTarget;
    private final WebTarget testTarget;
    private final WebTarget attachmentTarget;
    private final Gson gson;

    private final String name;

    /**
     * The endpoint is read once here, while isEnabled re-reads its property on every call.
     * MultiPartFeature has to be registered for the attachment upload to serialize
     * FormDataMultiPart entities.
     */
    public RestTestStorage(String name) {
        this.name = name;
        ClientConfig config = new ClientConfig()
                .property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT)
                .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT);
        Client client = ClientBuilder.newBuilder().withConfig(config).register(MultiPartFeature.class).build();
        rootTarget = client.target(Properties.ENDPOINT.get(name));
        // All three targets hang off the endpoint root: with endpoint E, runs post to E/runs,
        // tests to E/tests/invocations and attachments to E/attachments.
        runTarget = rootTarget.path("runs");
        testTarget = rootTarget.path("tests/invocations");
        attachmentTarget = rootTarget.path("attachments");
        gson = new GsonBuilder()
                .registerTypeAdapter(Timestamp.class, new GsonTimestampAdapter())
                .registerTypeAdapter(Measurement.class, new GsonMeasurementAdapter())
                .create();
    }

    @Override
    public boolean createRun(Run run) {
        // postRequest returns null on a ProcessingException, and processResponseAndClose turns
        // that null into false.
        Response response = postRequest(runTarget, gson.toJson(run));
        return processResponseAndClose(response, "createRun");
    }

    @Override
    public boolean updateRun(Run run) {
        // PUT goes to runs/<id>, so run.getId() must be non-null.
        WebTarget currentTarget = runTarget.path(run.getId().toString());

        String data = gson.toJson(run);
        Response response = null;
        WaitMeters.activate(TEST_ANALYTICS);
        try {
            response = currentTarget.request().put(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
        } catch (ProcessingException e) {
            log.error("Failed to PUT " + data, e);
        } finally {
            WaitMeters.capture(TEST_ANALYTICS);
        }
        return processResponseAndClose(response, "updateRun");
    }

    /**
     * Returns null for a transport error, a non-2xx status or a body that fails to parse, so
     * callers cannot tell these cases apart.
     */
    @Override
    public Run getRun(String id) {
        // Fetches runs/<id>/raw.
        WebTarget currentTarget = runTarget.path(id).path("raw");
        Run run = null;
        Response response = null;
        WaitMeters.activate(TEST_ANALYTICS);
        try {
            response = currentTarget.request().get();
            // Reads the whole body into memory inside the timed section, so the transfer is part
            // of the measurement and readEntity below works from the buffer.
            response.bufferEntity();
        } catch (ProcessingException e) {
            log.error("Failed to GET run " + id, e);

        } finally {
            WaitMeters.capture(TEST_ANALYTICS);
        }
        if (response != null && processResponse(response, "getRun")) {
            String data = response.readEntity(String.class);
            try {
                run = gson.fromJson(data, Run.class);
            } catch (Exception e) {
                log.warn("Failed to parse run from response " + data, e);
            }
        }
        return run;
    }

    @Override
    public boolean createTest(Test test, List<Attachment> attachments) {
        // Attachments are sent only after the test record is accepted. Their individual results
        // are discarded by forEach, so the returned value reflects test creation alone. The
        // attachments list must be non-null.
        Response response = postRequest(testTarget, gson.toJson(test));
        boolean result = processResponseAndClose(response, "createTest");
        if (result) {
            attachments.forEach(this::createAttachment);
        } else {
            log.warn("Attachments for test " + test.getId().toString() + " were not sent due to unexpected response on test creation");
        }
        return result;
    }

    @Override
    public boolean createAttachment(Attachment attachment) {
        boolean result = false;
        try {
            // A null local file path sends only the JSON data part; an IOException while reading
            // or gzipping the file yields false.
            Response response = postMultiPartRequest(attachmentTarget, gson.toJson(attachment), attachment.getLocalFilePath());
            result = processResponseAndClose(response, "createAttachment");
        } catch (IOException e) {
            log.error("Failed to send attachment " + attachment.getLocalFilePath(), e);
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        // Boolean.parseBoolean returns false for a missing value or anything other than "true" in
        // any letter case; the property is re-read on every call.
        return Boolean.parseBoolean(Properties.ENABLED.get(this.name));
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * A null response counts as failure. A non-2xx status logs the status line with the response
     * body and returns false. This method does not close the response.
     */
    private boolean processResponse(Response response, String method) {
        boolean result = false;

        if (response != null) {
            StatusType status = response.getStatusInfo();

            if (status.getFamily() == Status.Family.SUCCESSFUL) {
                log.debug("Called " + method + ". REST returned " + status.getStatusCode());
                result = true;
            } else {
                log.warn("Called " + method + ". REST returned: " + status.getStatusCode() + " " + status.getReasonPhrase() + "\n" + response.readEntity(String.class));
                result = false;
            }
        }

        return result;
    }

    /**
     * Closes the response afterwards, so its connection is released whatever the status.
     */
    private boolean processResponseAndClose(Response response, String method) {
        boolean result = processResponse(response, method);
        if (response != null) {
            response.close();
        }
        return result;
    }

    private Response postRequest(WebTarget target, String data) {
        WaitMeters.activate(TEST_ANALYTICS);
        Response response = null;
        try {
            // Any ProcessingException from the client is caught and logged, leaving response null
            // for the caller.
            response = target.request().post(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
        } catch (ProcessingException e) {
            log.error("Failed to POST " + data, e);
        } finally {
            WaitMeters.capture(TEST_ANALYTICS);
        }
        return response;
    }

    /**
     * Builds a form with a "data" field holding the JSON and, when path is non-null, a "file"
     * part. field and bodyPart return the same form object, so multipart and multiPart refer to
     * one instance.
     */
    private Response postMultiPartRequest(WebTarget target, String data, String path) throws IOException {
        Response response = null;
        WaitMeters.activate(TEST_ANALYTICS);
        MultiPart multiPart = null;
        try (final FormDataMultiPart multipart = new FormDataMultiPart()) {

            multiPart = multipart.field("data", data, MediaType.APPLICATION_JSON_TYPE);

            if (path != null) {
                File attachmentFile = new File(path);
                BodyPart bodyPart = null;
                // Files with a listed extension are compressed into memory and sent as a stream
                // part; all others are streamed from disk by FileDataBodyPart.
                if (gzipExtensions.contains(FilenameUtils.getExtension(path))) {
                    bodyPart = new StreamDataBodyPart("file", gzipFile(attachmentFile));
                } else {
                    bodyPart = new FileDataBodyPart("file", attachmentFile);
                }
                multiPart = multiPart.bodyPart(bodyPart);
            }

            response = target.request().post(Entity.entity(multiPart, multiPart.getMediaType()));
        } catch (ProcessingException e) {
            log.error("Failed to POST multipart with data " + data, e);
        } finally {
            if (multiPart != null) {
                multiPart.close();
            }
            WaitMeters.capture(TEST_ANALYTICS);
        }

        return response;
    }

    /**
     * Loads the whole file into memory, so memory use grows with file size. The gzip header
     * records the original file name, and the result is an in-memory stream over the compressed
     * bytes.
     */
    private InputStream gzipFile(File f) throws IOException {

        ByteArrayInputStream inputStream;
        try (FileInputStream inputFileStream = new FileInputStream(f); ByteArrayOutputStream outputFileStream = new ByteArrayOutputStream();) {

            byte[] fileBytes;
            GzipParameters parameters = new GzipParameters();
            parameters.setFilename(f.getName());
            fileBytes = IOUtils.toByteArray(inputFileStream);
            // The inner try must close the gzip stream before toByteArray on the next line,
            // because closing writes the gzip trailer; reading earlier would give truncated
            // output.
            try (GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(outputFileStream, parameters)) {
                gzipOutputStream.write(fileBytes);
            }
            inputStream = new ByteArrayInputStream(outputFileStream.toByteArray());
        }

        return inputStream;
    }
}
