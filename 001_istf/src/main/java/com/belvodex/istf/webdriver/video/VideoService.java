package com.belvodex.istf.webdriver.video;

import com.belvodex.istf.config.PropertyProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Video recording of browser sessions, done by a remote hub (webdriver.hub.url) when
 * webdriver.video.enabled is true.
 */
public final class VideoService {

    private VideoService() {
    }

    public static boolean isVideoRecordingEnabled() {
        return PropertyProvider.getProperty("webdriver.video.enabled", false)
                && StringUtils.isNotBlank(PropertyProvider.getProperty("webdriver.hub.url"));
    }
}
