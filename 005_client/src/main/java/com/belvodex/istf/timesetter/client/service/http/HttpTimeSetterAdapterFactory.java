package com.belvodex.istf.timesetter.client.service.http;

import com.belvodex.istf.timesetter.client.service.TimeServiceAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can be used for instantiating {@link com.belvodex.istf.timesetter.client.service.TimeServiceAdapter} that connects through
 * HTTP protocol and takes parameters from properties.
 */
public class HttpTimeSetterAdapterFactory {
    private static final Logger log = LoggerFactory.getLogger(HttpTimeSetterAdapterFactory.class);

    /**
     * Builds a fresh config on every call, so property changes made since the last call are picked
     * up.
     */
    public static TimeServiceAdapter createTimeServiceAdapter() {
        log.debug("timeSetter-service-adapter configuration:");

        HttpTimeSetterAdapterConfig config = new HttpTimeSetterAdapterConfig();
        // Must run before logProperties and before the adapter is built; otherwise every field,
        // including the final URL, is still null.
        config.initFromProperties();
        config.logProperties();

        return new HttpTimeSetterAdapter(config);
    }

}
