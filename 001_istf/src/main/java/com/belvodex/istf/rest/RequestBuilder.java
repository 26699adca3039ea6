/*
 * Wraps one prepared JAX-RS request. The constructor fixes the target, HTTP method and entity;
 * header and cookie methods extend the Invocation.Builder and return this for chaining;
 * processRequest sends the call while timing it on two wait meters, then logs the response and
 * returns it. RestServiceUtil.prepareRequest creates instances and adds headers before
 * processRequest runs.
 */
package com.belvodex.istf.rest;

import static com.belvodex.istf.rest.RestServiceUtil.RestMethod.DELETE;
import static com.belvodex.istf.rest.RestServiceUtil.RestMethod.GET;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.rest.RestServiceUtil.RestMethod;
import com.belvodex.istf.utils.meters.WaitMeters;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * RequestBuilder class is used to perform the rest request
 * with the preprocessed parameters with the help of RestServiceUtil#prepareRequest.<br>
 * Preprocessing is needed to support the different EntityMediaTypes.
 * </p>
 * <p>
 * Example of use:<br>
 * {@code Response result = restServiceUtil.processRequest("IW_DB_BY_PARAMETERS", GET, data);}
 * </p>
 */
@Deprecated
public class RequestBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(RequestBuilder.class);
    private static final String REST_PROCESSING_WAITER = "REST_PROCESSING"; //$NON-NLS-1$

    static {
        // The shared REST_PROCESSING meter is registered once, when the class loads, so every
        // instance can activate it without registering it again.
        WaitMeters.register(REST_PROCESSING_WAITER);
    }

    private WebTarget target;
    private RestMethod method;
    private Entity<?> entity;
    private Invocation.Builder builder;
    private final String waitMeterName;

    public RequestBuilder(WebTarget target, RestMethod method, Entity<?> entity, String waitMeterName) {
        this.target = target;
        this.method = method;
        this.entity = entity;
        this.waitMeterName = waitMeterName;
        // MultiPartFeature is registered so multipart entities built by RestServiceUtil can be
        // serialized.
        this.builder = target.register(MultiPartFeature.class).request();
        // GET and DELETE send no body, so here the entity's media type only sets the Accept
        // header; for POST and PUT it becomes the body's content type when the entity is sent.
        if (method.equals(GET) || method.equals(DELETE)) {
            this.builder = builder.accept(entity.getMediaType());
        }
    }

    public Response processRequest() {
        LOG.debug(">>-------- Start REST request processing");
        LOG.debug("URI          : " + target.getUri().toString());
        LOG.debug("Method       : " + method.toString());
        LOG.debug("Media type   : " + entity.getMediaType().toString());
        Response response = null;
        try {
            // Both the shared meter and the per-request meter, named alias:METHOD such as
            // users:GET, time the same call.
            WaitMeters.activate(REST_PROCESSING_WAITER);
            WaitMeters.activate(waitMeterName);

            switch (method) {
                case GET:
                    response = builder.get();
                    break;
                case POST:
                    LOG.debug("Request      : " + entity.getEntity());
                    response = builder.post(entity);
                    break;
                case PUT:
                    LOG.debug("Request      : " + entity.getEntity());
                    response = builder.put(entity);
                    break;
                case DELETE:
                    response = builder.delete();
                    break;
                default:
                    throw new IllegalStateException("Unknown method " + method);
            }
        } finally {
            // Capturing inside finally stops both meters even when the call fails or an unknown
            // method throws.
            WaitMeters.capture(REST_PROCESSING_WAITER);
            WaitMeters.capture(waitMeterName);
        }
        // Buffering lets the body be read here for the log and then read again by the caller from
        // the returned response.
        response.bufferEntity();
        LOG.debug("Response     : " + response.readEntity(String.class));
        LOG.debug("<<-------- Finish REST request processing");
        return response;
    }

    /**
     * Each helper stores the builder returned by the JAX-RS call back into the field and returns
     * this, so calls can be chained.
     */
    public RequestBuilder header(String key, String value) {
        this.builder = builder.header(key, value);
        return this;
    }

    public RequestBuilder headers(TestData headers) {
        for (String key: headers.getKeys()) {
            // Adds one header for each key, in the order getKeys yields them; cookies below work
            // the same way.
            this.builder = builder.header(key, headers.getValue(key));
        }
        return this;
    }

    public RequestBuilder cookie(String key, String value) {
        this.builder = builder.cookie(key, value);
        return this;
    }

    public RequestBuilder cookies(TestData cookies) {
        for (String key: cookies.getKeys()) {
            this.builder = builder.cookie(key, cookies.getValue(key));
        }
        return this;
    }
}
