/*
 * Implements TimeServiceAdapter over HTTP by building query-string URLs from configured parameter
 * names and values, then scraping fields out of the HTML-like response. Every call appends the
 * view-mode and date-mode parameters. Setting adds the date-change flag and the formatted,
 * URL-encoded date, and adjusting adds the date-change flag and a timeshift of "0".
 * processHttpRequest sends each URL without a body, rejects non-2xx codes and responses whose
 * configured error field is non-empty, and for get and adjust returns the date field text, which
 * is then parsed with the response pattern.
 */
package com.belvodex.istf.timesetter.client.service.http;

import com.belvodex.istf.timesetter.client.Utils;
import com.belvodex.istf.timesetter.client.service.TimeServiceAdapter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTimeSetterAdapter implements TimeServiceAdapter {

    private static final Logger log = LoggerFactory.getLogger(HttpTimeSetterAdapter.class);

    private static final String CONTENT_CLOSING_TAG_LABEL = ">";
    private static final String CONTENT_VALUE_FIELD_NAME = "value";
    private static final String CONTENT_VALUE_QUOTE = "\"";

    private static final String DEFAULT_TIMESHIFT_VALUE = "0";

    private final HttpTimeSetterAdapterConfig config;
    private final String serviceUrl;
    private final DateTimeFormatter requestDateTimeFormatter;
    private final DateTimeFormatter responseDateTimeFormatter;

    /**
     * Fails fast on an empty service URL; both formatters are built once here from the configured
     * patterns.
     */
    public HttpTimeSetterAdapter(HttpTimeSetterAdapterConfig config) {
        this.config = config;
        this.serviceUrl = config.getFinalTimeSetterUrl();
        if (Utils.isEmpty(serviceUrl)) {
            throw new IllegalStateException("TimeSetterUrl cannot be empty");
        }
        this.requestDateTimeFormatter = DateTimeFormatter.ofPattern(config.getRequestDateTimePattern());
        this.responseDateTimeFormatter = DateTimeFormatter.ofPattern(config.getResponseDateTimePattern());

        log.debug("TimeSetter URL: {}", serviceUrl);
    }

    @Override
    public LocalDateTime getServerDateTime() throws IOException {
        StringBuilder url = new StringBuilder(serviceUrl);
        HttpSupport.appendParameterToUrl(url, config.getRequestViewModeParameter(), config.getRequestViewModeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateModeParameter(), config.getRequestDateModeValue());

        String dateTimeSource = processHttpRequest(url.toString(), true);
        return Utils.parseLocalDateTime(dateTimeSource, responseDateTimeFormatter);
    }

    @Override
    public void setServerDateTime(LocalDateTime dateTime) throws IOException {
        // Formatting comes first and encoding second, so characters such as ':' or spaces produced
        // by the request pattern cannot break the query string.
        String dateTimeSource = Utils.formatLocalDateTime(dateTime, requestDateTimeFormatter);
        dateTimeSource = HttpSupport.encodeUrlSymbols(dateTimeSource);

        StringBuilder url = new StringBuilder(serviceUrl);
        HttpSupport.appendParameterToUrl(url, config.getRequestViewModeParameter(), config.getRequestViewModeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateModeParameter(), config.getRequestDateModeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateChangeParameter(), config.getRequestDateChangeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateTimeParameter(), dateTimeSource);

        // Nothing is parsed from the response; only the status and error-field checks apply.
        processHttpRequest(url.toString(), false);
    }

    @Override
    public LocalDateTime adjustServerDateTime() throws IOException {
        StringBuilder url = new StringBuilder(serviceUrl);
        HttpSupport.appendParameterToUrl(url, config.getRequestViewModeParameter(), config.getRequestViewModeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateModeParameter(), config.getRequestDateModeValue());
        HttpSupport.appendParameterToUrl(url, config.getRequestDateChangeParameter(), config.getRequestDateChangeValue());
        // The timeshift value is always "0".
        HttpSupport.appendParameterToUrl(url, config.getRequestTimeshiftParameter(), DEFAULT_TIMESHIFT_VALUE);

        String dateTimeSource = processHttpRequest(url.toString(), true);
        return Utils.parseLocalDateTime(dateTimeSource, responseDateTimeFormatter);
    }

    private String processHttpRequest(String url, boolean checkResponseDate) throws IOException {
        log.trace("HTTP requestUrl      : {}", url);
        HttpResponse response = HttpSupport.sendHttpRequest(url, null);

        log.trace("HTTP responseCode    : {}", response.getStatusCode());
        log.trace("HTTP responseMessage : {}", response.getMessage());
        log.trace("HTTP responseContent : {}", response.getContent());

        if (!HttpSupport.isSuccessfulResponseCode(response.getStatusCode())) {
            String errMsg = String.format("HTTP Error (responseCode: %d, responseMesage: '%s')",
                    response.getStatusCode(), response.getMessage());
            throw new RuntimeException(errMsg);
        }

        // An absent field yields null, which unescapeHtml4 passes through unchanged.
        String responseErrMsg = getFieldValueFromContent(response.getContent(), config.getResponseErrMsgParameter());
        responseErrMsg = HttpSupport.unescapeHtml(responseErrMsg);

        if (!Utils.isEmpty(responseErrMsg)) {
            String errMsg = String.format("HTTP ResponseErrMsg: %s", responseErrMsg);
            throw new IllegalStateException(errMsg);
        }

        // Callers that need no date get null here once the error checks have passed.
        if (!checkResponseDate) {
            return null;
        }

        String responseDateTimeSource = getFieldValueFromContent(response.getContent(), config.getResponseDateTimeParameter());
        responseDateTimeSource = HttpSupport.unescapeHtml(responseDateTimeSource);
        log.debug("HTTP responseDateTime: {}", responseDateTimeSource);
        // A missing or empty date field is treated as a failure rather than returned as null.
        if (Utils.isEmpty(responseDateTimeSource)) {
            throw new IllegalStateException("HTTP ResponseDateTime is empty");
        }

        return responseDateTimeSource;
    }

    /**
     * Scrapes a quoted value attribute from the first tag that follows the first occurrence of the
     * field name anywhere in the content. For content `name="f" value="abc"/>` and field "f", the
     * start index skips "f" plus one character (the closing quote). The end is the next ">", so
     * subLine is ` value="abc"/`, and the text between the next pair of quotes, "abc", is
     * returned. Every failed lookup returns null instead of throwing.
     */
    private static String getFieldValueFromContent(String content, String targetFieldName) {
        if (Utils.isEmpty(content)) {
            return null;
        }

        if (Utils.isEmpty(targetFieldName)) {
            return null;
        }

        int begIdx = content.indexOf(targetFieldName);
        if (begIdx == -1) {
            return null;
        }

        begIdx = begIdx + targetFieldName.length() + 1;
        // An index equal to the length still passes; the following indexOf then returns -1 and
        // yields null.
        if (begIdx > content.length()) {
            return null;
        }

        int endIdx = content.indexOf(CONTENT_CLOSING_TAG_LABEL, begIdx);
        if (endIdx == -1) {
            return null;
        }

        String subLine = content.substring(begIdx, endIdx);
        // Searching only within subLine keeps a value attribute on a later tag from being picked
        // up.
        begIdx = subLine.indexOf(CONTENT_VALUE_FIELD_NAME);
        if (begIdx == -1) {
            return null;
        }

        begIdx = subLine.indexOf(CONTENT_VALUE_QUOTE, begIdx);
        if (begIdx == -1) {
            return null;
        }
        begIdx++;

        endIdx = subLine.indexOf(CONTENT_VALUE_QUOTE, begIdx);
        if (endIdx == -1) {
            return null;
        }

        return subLine.substring(begIdx, endIdx);
    }

}
