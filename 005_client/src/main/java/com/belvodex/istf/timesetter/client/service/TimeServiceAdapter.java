/*
 * Abstraction over a remote clock: read its date-time, set it, or ask it to adjust itself and
 * return the result; each call may fail with IOException.
 */
package com.belvodex.istf.timesetter.client.service;

import java.io.IOException;
import java.time.LocalDateTime;

public interface TimeServiceAdapter {

    LocalDateTime getServerDateTime() throws IOException;

    void setServerDateTime(LocalDateTime dateTime) throws IOException;

    LocalDateTime adjustServerDateTime() throws IOException;

}
