/*
 * Static helpers for the HTTP time service: URL-encoding values, appending query parameters, and
 * performing one HttpURLConnection exchange that returns status code, message and body as an
 * HttpResponse. Requests may carry an optional body, and responses are read as UTF-8. unescapeHtml
 * turns HTML entities found in scraped field values back into plain text.
 */
package com.belvodex.istf.timesetter.client.service.http;

import com.belvodex.istf.timesetter.client.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public final class HttpSupport {

    private static final String ENCODING = "UTF-8";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 20 seconds to connect and
     * 40 seconds to read.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 20000;
    private static final int HTTP_READ_TIMEOUT = 40000;

    /**
     * Inputs that Utils.isEmpty reports as empty are returned unchanged; otherwise form encoding
     * applies, so "10:15 AM" becomes "10%3A15+AM".
     */
    public static String encodeUrlSymbols(String source) throws IOException {
        String dst;

        if (Utils.isEmpty(source)) {
            dst = source;
        } else {
            dst = URLEncoder.encode(source, ENCODING);
        }

        return dst;
    }

    public static String unescapeHtml(String source) {
        return StringEscapeUtils.unescapeHtml4(source);
    }

    /**
     * A null value drops the whole parameter, and the name is appended as given without encoding.
     * For example, base plus ("v","1") then ("d","x") gives "base?v=1&d=x".
     */
    public static void appendParameterToUrl(StringBuilder url, String parameterName, String parameterValue) {
        if (parameterValue == null) {
            return;
        }

        url.append(url.indexOf("?") == -1 ? "?" : "&");
        url.append(parameterName);
        url.append("=");
        url.append(parameterValue);
    }

    public static HttpResponse sendHttpRequest(String urlStr, String requestContent) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        connection.setReadTimeout(HTTP_READ_TIMEOUT);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // The body is written before connect, and only when non-empty; callers passing null send
        // none.
        if (!Utils.isEmpty(requestContent)) {
            writeRequestContent(connection, requestContent);
        }

        connection.connect();
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        // For error statuses HttpURLConnection's getInputStream throws IOException, so in that
        // case no HttpResponse is built and the caller gets the exception instead.
        String responseContent = readResponseContent(connection);
        return new HttpResponse(responseCode, responseMessage, responseContent);
    }

    private static void writeRequestContent(HttpURLConnection connection, String content) throws IOException {
        try (OutputStream out = connection.getOutputStream()) {
            IOUtils.write(content, out, ENCODING);
        }
    }

    private static String readResponseContent(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, ENCODING);
        }
    }

    public static boolean isSuccessfulResponseCode(int responseCode) {
        // Integer division keeps the hundreds digit: 204 / 100 is 2, giving true, while 302 / 100
        // is 3, giving false.
        return responseCode / 100 == 2;
    }
}
