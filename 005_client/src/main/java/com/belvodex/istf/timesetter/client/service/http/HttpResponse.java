/*
 * Holds one HTTP reply as three final values that are set once in the constructor and only read
 * back through the getters. Nothing checks them, so a null message or content passes through
 * unchanged.
 */
package com.belvodex.istf.timesetter.client.service.http;

/**
 * Status line and body of a reply read by {@link HttpSupport#sendHttpRequest(String, String)}.
 */
public class HttpResponse {

    private final int statusCode;
    private final String message;
    private final String content;

    public HttpResponse(int statusCode, String message, String content) {
        this.statusCode = statusCode;
        this.message = message;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return content;
    }
}
