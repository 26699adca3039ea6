/*
 * Loads the HTTP time-setter client's settings from the shared ConfigSupport instance, fills in
 * defaults, and derives the single URL the adapter connects to. Call initFromProperties before
 * anything else: until then every field is null. That method first reads the raw URL parts, then
 * builds finalTimeSetterUrl from them, then reads the request and response parameter names,
 * parameter values and datetime patterns. logProperties only reports what was read. Setters change
 * single fields afterwards but never recompute finalTimeSetterUrl or the derived response pattern.
 */
package com.belvodex.istf.timesetter.client.service.http;

import com.belvodex.istf.timesetter.client.Utils;
import com.belvodex.istf.timesetter.client.config.ConfigSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of {@link HttpTimeSetterAdapter}.
 */
public class HttpTimeSetterAdapterConfig {
    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpTimeSetterAdapterConfig.class);

    /**
     * Pattern for {@link String#format(String, Object...)} used for properties
     * logging.
     */
    private static final String PROPERTY_LOG_FORMAT = "%-60s : %s";

    /**
     * URL for connection.
     */
    private static final String TIMESETTER_URL_PROPERTY = "timesetter.url";

    /**
     * Protocol.
     */
    private static final String TIMESETTER_PROTOCOL_PROPERTY = "timesetter.protocol";

    /**
     * Host.
     */
    private static final String TIMESETTER_HOST_PROPERTY = "timesetter.host";

    /**
     * Host to connect timeserver.
     */
    private static final String APP_HOST_PROPERTY = "app.host";

    /**
     * Port.
     */
    private static final String TIMESETTER_PORT_PROPERTY = "timesetter.port";

    /**
     * Path.
     */
    private static final String TIMESETTER_PATH_PROPERTY = "timesetter.path";

    /**
     * URL template. Used to build final URL if user has not set one through
     * {@link #TIMESETTER_URL_PROPERTY}.
     */
    private static final String TIMESETTER_URL_TEMPLATE_PROPERTY = "timesetter.urltemplate";

    /**
     * Name of parameter, that will be sent to server through request.
     */
    private static final String REQUEST_DATETIME_PARAMETER_PROPERTY = "timesetter.client.request.datetime.parameter";

    /**
     * Name of parameter, that will be sent to server through request for
     * time-shifting.
     */
    private static final String REQUEST_TIMESHIFT_PARAMETER_PROPERTY = "timesetter.client.request.timeshift.parameter";

    /**
     * Name of parameter, that will be sent to server through request.
     */
    private static final String REQUEST_DATECHANGE_PARAMETER_PROPERTY = "timesetter.client.request.datechange.parameter";

    /**
     * Name of date mode parameter, that will be sent to server through request.
     */
    private static final String REQUEST_DATEMODE_PARAMETER_PROPERTY = "timesetter.client.request.datemode.parameter";

    /**
     * Name of view mode parameter.
     */
    private static final String REQUEST_VIEWMODE_PARAMETER_PROPERTY = "timesetter.client.request.viewmode.parameter";

    /**
     * Name of datetime parameter, that is sent by server.
     */
    private static final String RESPONSE_DATETIME_PARAMETER_PROPERTY = "timesetter.client.response.datetime.parameter";

    /**
     * Name of error message parameter, that is sent by server in case of fail.
     */
    private static final String RESPONSE_ERRMSG_PARAMETER_PROPERTY = "timesetter.client.response.errmsg.parameter";

    /**
     * Pattern for formatting datetime string for sending through request, also
     * used as default pattern for parsing datetime from server.
     */
    private static final String REQUEST_DATETIME_PATTERN_PROPERTY = "timesetter.client.request.datetime.pattern";

    /**
     * Value of date change parameter, that will be sent to server through
     * request.
     */
    private static final String REQUEST_DATECHANGE_VALUE_PROPERTY = "timesetter.client.request.datechange.value";

    /**
     * Value of date mode parameter.
     */
    private static final String REQUEST_DATEMODE_VALUE_PROPERTY = "timesetter.client.request.datemode.value";

    /**
     * Value of parameter, that will be sent to server through request for
     * changing viewmode.
     */
    private static final String REQUEST_VIEWMODE_VALUE_PROPERTY = "timesetter.client.request.viewmode.value";

    /**
     * Pattern for unformatting datetime string from server.
     */
    private static final String RESPONSE_DATETIME_PATTERN_PROPERTY = "timesetter.client.response.datetime.pattern";

    /**
     * Legacy name of {@link #REQUEST_DATETIME_PATTERN_PROPERTY}.
     */
    private static final String OLD_REQUEST_DATETIME_PATTERN_PROPERTY = "time.server.date-pattern";


    /**
     * Legacy name of {@link #REQUEST_DATEMODE_VALUE_PROPERTY}.
     */
    private static final String OLD_REQUEST_DATEMODE_VALUE_PROPERTY = "time.server.date-mode";

    // Default values
    private static final String DEFAULT_TIMESETTER_PROTOCOL_VALUE = "http";

    /**
     * Default query-parameter names, used when the matching property is not configured; request
     * and response use distinct names.
     */
    private static final String DEFAULT_REQUEST_DATETIME_PARAMETER = "desired_datetime";

    private static final String DEFAULT_REQUEST_TIMESHIFT_PARAMETER = "desired_timeshift";

    private static final String DEFAULT_REQUEST_DATECHANGE_PARAMETER = "date_change";

    private static final String DEFAULT_REQUEST_DATEMODE_PARAMETER = "date_mode";

    private static final String DEFAULT_REQUEST_VIEWMODE_PARAMETER = "view_mode";

    private static final String DEFAULT_RESPONSE_DATETIME_PARAMETER = "response_datetime";

    private static final String DEFAULT_RESPONSE_ERRMSG_PARAMETER = "response_errmsg";

    /**
     * Year-month-day, an underscore, then hour-minute-second, all separated by hyphens with no
     * colons or spaces. It is also the fallback for the response pattern.
     */
    private static final String DEFAULT_REQUEST_DATETIME_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    private static final String DEFAULT_REQUEST_DATECHANGE_VALUE = "set";

    /**
     * Unlike the other defaults this is null, so with neither the current nor the legacy key set
     * the date mode value stays absent and any reader must cope with null.
     */
    private static final String DEFAULT_REQUEST_DATEMODE_VALUE = null;

    private static final String DEFAULT_REQUEST_VIEWMODE_VALUE = "minimal";

    /**
     * Full URL given directly; when not empty it wins over every assembled form in
     * initFinalTimeSetterUrl.
     */
    private String timeSetterUrl;

    private String timeSetterProtocol;

    private String timeSetterHost;

    /**
     * Kept as text and placed into the URL unchanged; no numeric check is made.
     */
    private String timeSetterPort;

    private String timeSetterPath;

    /**
     * Everything that follows the host in the second assembled form, for example ":8080/set",
     * since nothing is inserted between host and template.
     */
    private String timeSetterUrlTemplate;

    /**
     * Derived once in initFromProperties and never stored through a setter; it is null if no URL
     * rule in initFinalTimeSetterUrl matches.
     */
    private String finalTimeSetterUrl;

    private String requestDateTimeParameter;

    private String requestTimeshiftParameter;

    private String requestDateChangeParameter;

    private String requestDateModeParameter;

    private String requestViewModeParameter;

    private String responseDateTimeParameter;

    private String responseErrMsgParameter;

    /**
     * Also serves as the default for responseDateTimePattern, so both normally share one format.
     */
    private String requestDateTimePattern;

    private String requestDateChangeValue;

    private String requestDateModeValue;

    private String requestViewModeValue;

    private String responseDateTimePattern;

    /**
     * Populates every field from configuration, using the constants above as defaults. The order
     * of steps matters because two values depend on fields read earlier.
     */
    public void initFromProperties() {
        final ConfigSupport support = ConfigSupport.getInstance();

        // A null default here means an unset URL leaves the decision to the assembled forms below.
        timeSetterUrl = support.getStringValue(TIMESETTER_URL_PROPERTY, null);

        // Protocol defaults to "http", so in practice only host plus port and path, or host plus
        // template, decide whether a URL can be assembled.
        timeSetterProtocol = support.getStringValue(TIMESETTER_PROTOCOL_PROPERTY, DEFAULT_TIMESETTER_PROTOCOL_VALUE);

        // Host comes from either the time-setter host key or the application host key, both handed
        // to getMultipleStringValue with a null default.
        timeSetterHost = support.getMultipleStringValue(TIMESETTER_HOST_PROPERTY, APP_HOST_PROPERTY, null);

        timeSetterPort = support.getStringValue(TIMESETTER_PORT_PROPERTY, null);

        timeSetterPath = support.getStringValue(TIMESETTER_PATH_PROPERTY, null);

        timeSetterUrlTemplate = support.getStringValue(TIMESETTER_URL_TEMPLATE_PROPERTY, null);

        // Must run after the five URL-part reads above, because initFinalTimeSetterUrl reads those
        // fields; called earlier it would see nulls and return null.
        finalTimeSetterUrl = initFinalTimeSetterUrl();

        requestDateTimeParameter = support.getStringValue(REQUEST_DATETIME_PARAMETER_PROPERTY,
                DEFAULT_REQUEST_DATETIME_PARAMETER);

        requestTimeshiftParameter = support.getStringValue(REQUEST_TIMESHIFT_PARAMETER_PROPERTY,
                DEFAULT_REQUEST_TIMESHIFT_PARAMETER);

        requestDateChangeParameter = support.getStringValue(REQUEST_DATECHANGE_PARAMETER_PROPERTY,
                DEFAULT_REQUEST_DATECHANGE_PARAMETER);

        requestDateModeParameter = support.getStringValue(REQUEST_DATEMODE_PARAMETER_PROPERTY,
                DEFAULT_REQUEST_DATEMODE_PARAMETER);

        requestViewModeParameter = support.getStringValue(REQUEST_VIEWMODE_PARAMETER_PROPERTY,
                DEFAULT_REQUEST_VIEWMODE_PARAMETER);

        responseDateTimeParameter = support.getStringValue(RESPONSE_DATETIME_PARAMETER_PROPERTY,
                DEFAULT_RESPONSE_DATETIME_PARAMETER);

        responseErrMsgParameter = support.getStringValue(RESPONSE_ERRMSG_PARAMETER_PROPERTY,
                DEFAULT_RESPONSE_ERRMSG_PARAMETER);

        // The legacy key is passed alongside the current one, so older configurations that set
        // only the legacy name still supply the pattern.
        requestDateTimePattern = support.getMultipleStringValue(REQUEST_DATETIME_PATTERN_PROPERTY,
                OLD_REQUEST_DATETIME_PATTERN_PROPERTY, DEFAULT_REQUEST_DATETIME_PATTERN);

        requestDateChangeValue = support.getStringValue(REQUEST_DATECHANGE_VALUE_PROPERTY,
                DEFAULT_REQUEST_DATECHANGE_VALUE);

        // Same current-plus-legacy lookup, but the default is null rather than a fixed value.
        requestDateModeValue = support.getMultipleStringValue(REQUEST_DATEMODE_VALUE_PROPERTY,
                OLD_REQUEST_DATEMODE_VALUE_PROPERTY, DEFAULT_REQUEST_DATEMODE_VALUE);

        requestViewModeValue = support.getStringValue(REQUEST_VIEWMODE_VALUE_PROPERTY,
                DEFAULT_REQUEST_VIEWMODE_VALUE);

        // Must follow the request pattern read, since that value is the default here. With neither
        // pattern configured, both end up as yyyy-MM-dd_HH-mm-ss.
        responseDateTimePattern = support.getStringValue(RESPONSE_DATETIME_PATTERN_PROPERTY, requestDateTimePattern);
    }

    /**
     * Writes each configured value at debug level as a key padded to 60 characters, a colon and
     * the value; a null value prints as the text "null". The derived finalTimeSetterUrl is not
     * among the logged lines.
     */
    public void logProperties() {
        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_URL_PROPERTY, timeSetterUrl));

        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_PROTOCOL_PROPERTY, timeSetterProtocol));

        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_HOST_PROPERTY, timeSetterHost));

        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_PORT_PROPERTY, timeSetterPort));

        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_PATH_PROPERTY, timeSetterPath));

        log.debug(String.format(PROPERTY_LOG_FORMAT, TIMESETTER_URL_TEMPLATE_PROPERTY, timeSetterUrlTemplate));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATETIME_PARAMETER_PROPERTY, requestDateTimeParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_TIMESHIFT_PARAMETER_PROPERTY, requestTimeshiftParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATECHANGE_PARAMETER_PROPERTY,
                requestDateChangeParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATEMODE_PARAMETER_PROPERTY, requestDateModeParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_VIEWMODE_PARAMETER_PROPERTY, requestViewModeParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, RESPONSE_DATETIME_PARAMETER_PROPERTY,
                responseDateTimeParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, RESPONSE_ERRMSG_PARAMETER_PROPERTY, responseErrMsgParameter));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATETIME_PATTERN_PROPERTY, requestDateTimePattern));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATECHANGE_VALUE_PROPERTY, requestDateChangeValue));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_DATEMODE_VALUE_PROPERTY, requestDateModeValue));

        log.debug(String.format(PROPERTY_LOG_FORMAT, REQUEST_VIEWMODE_VALUE_PROPERTY, requestViewModeValue));

        log.debug(String.format(PROPERTY_LOG_FORMAT, RESPONSE_DATETIME_PATTERN_PROPERTY, responseDateTimePattern));
    }

    private String initFinalTimeSetterUrl() {
        // An explicit URL is returned unchanged, even when host, port or path are also configured.
        if (!Utils.isEmpty(timeSetterUrl)) {
            return timeSetterUrl;
        }

        // Needs all four parts. If the port is unset but a path is set, this rule is skipped and
        // only the template rule can still produce a URL.
        if (!Utils.isEmpty(timeSetterProtocol) && !Utils.isEmpty(timeSetterHost) && !Utils.isEmpty(timeSetterPort)
                && !Utils.isEmpty(timeSetterPath)) {
            return String.format("%s://%s:%s%s", timeSetterProtocol, timeSetterHost, timeSetterPort, timeSetterPath);
        }

        if (!Utils.isEmpty(timeSetterProtocol) && !Utils.isEmpty(timeSetterHost)
                && !Utils.isEmpty(timeSetterUrlTemplate)) {
            return String.format("%s://%s%s", timeSetterProtocol, timeSetterHost, timeSetterUrlTemplate);
        }

        // Reached when neither the explicit URL nor either assembled form is available; the
        // adapter then receives a config whose final URL is null.
        return null;
    }

    public String getTimeSetterUrl() {
        return timeSetterUrl;
    }

    /**
     * Changing this after initialization does not alter finalTimeSetterUrl, which keeps the value
     * derived during initFromProperties.
     */
    public void setTimeSetterUrl(String timeSetterUrl) {
        this.timeSetterUrl = timeSetterUrl;
    }

    public String getTimeSetterProtocol() {
        return timeSetterProtocol;
    }

    public void setTimeSetterProtocol(String timeSetterProtocol) {
        this.timeSetterProtocol = timeSetterProtocol;
    }

    public String getTimeSetterHost() {
        return timeSetterHost;
    }

    /**
     * Like the other URL-part setters, this updates only the raw field; the already derived final
     * URL stays as it was.
     */
    public void setTimeSetterHost(String timeSetterHost) {
        this.timeSetterHost = timeSetterHost;
    }

    public String getTimeSetterPort() {
        return timeSetterPort;
    }

    public void setTimeSetterPort(String timeSetterPort) {
        this.timeSetterPort = timeSetterPort;
    }

    public String getTimeSetterPath() {
        return timeSetterPath;
    }

    public void setTimeSetterPath(String timeSetterPath) {
        this.timeSetterPath = timeSetterPath;
    }

    public String getTimeSetterUrlTemplate() {
        return timeSetterUrlTemplate;
    }

    public void setTimeSetterUrlTemplate(String timeSetterUrlTemplate) {
        this.timeSetterUrlTemplate = timeSetterUrlTemplate;
    }

    /**
     * Returns the URL chosen by initFinalTimeSetterUrl; it is null before initFromProperties runs
     * or when no rule produced a URL.
     */
    public String getFinalTimeSetterUrl() {
        return finalTimeSetterUrl;
    }

    public String getRequestDateTimeParameter() {
        return requestDateTimeParameter;
    }

    public void setRequestDateTimeParameter(String requestDateTimeParameter) {
        this.requestDateTimeParameter = requestDateTimeParameter;
    }

    public String getRequestTimeshiftParameter() {
        return requestTimeshiftParameter;
    }

    public void setRequestTimeshiftParameter(String requestTimeshiftParameter) {
        this.requestTimeshiftParameter = requestTimeshiftParameter;
    }

    public String getRequestDateChangeParameter() {
        return requestDateChangeParameter;
    }

    public void setRequestDateChangeParameter(String requestDateChangeParameter) {
        this.requestDateChangeParameter = requestDateChangeParameter;
    }

    /**
     * Defaults to "date_mode" when unconfigured, unlike the date mode value, which defaults to
     * null.
     */
    public String getRequestDateModeParameter() {
        return requestDateModeParameter;
    }

    public void setRequestDateModeParameter(String requestDateModeParameter) {
        this.requestDateModeParameter = requestDateModeParameter;
    }

    public String getRequestViewModeParameter() {
        return requestViewModeParameter;
    }

    public void setRequestViewModeParameter(String requestViewModeParameter) {
        this.requestViewModeParameter = requestViewModeParameter;
    }

    public String getResponseDateTimeParameter() {
        return responseDateTimeParameter;
    }

    public void setResponseDateTimeParameter(String responseDateTimeParameter) {
        this.responseDateTimeParameter = responseDateTimeParameter;
    }

    public String getResponseErrMsgParameter() {
        return responseErrMsgParameter;
    }

    public void setResponseErrMsgParameter(String responseErrMsgParameter) {
        this.responseErrMsgParameter = responseErrMsgParameter;
    }

    public String getRequestDateTimePattern() {
        return requestDateTimePattern;
    }

    /**
     * Only the request pattern changes; responseDateTimePattern keeps whatever it was set to,
     * including a copy of the old request pattern taken during initialization.
     */
    public void setRequestDateTimePattern(String requestDateTimePattern) {
        this.requestDateTimePattern = requestDateTimePattern;
    }

    public String getRequestDateChangeValue() {
        return requestDateChangeValue;
    }

    public void setRequestDateChangeValue(String requestDateChangeValue) {
        this.requestDateChangeValue = requestDateChangeValue;
    }

    public String getRequestDateModeValue() {
        return requestDateModeValue;
    }

    /**
     * Accepts null, which matches this field's own default when neither configuration key is
     * present.
     */
    public void setRequestDateModeValue(String requestDateModeValue) {
        this.requestDateModeValue = requestDateModeValue;
    }

    public String getRequestViewModeValue() {
        return requestViewModeValue;
    }

    public void setRequestViewModeValue(String requestViewModeValue) {
        this.requestViewModeValue = requestViewModeValue;
    }

    public String getResponseDateTimePattern() {
        return responseDateTimePattern;
    }

    /**
     * Overrides the pattern derived during initialization; the request pattern is left untouched.
     */
    public void setResponseDateTimePattern(String responseDateTimePattern) {
        this.responseDateTimePattern = responseDateTimePattern;
    }
}
