/*
 * A Gson adapter that writes an OffsetDateTime as its toString text and reads it back with
 * OffsetDateTime.parse. JSON null maps to null both ways.
 */
package com.belvodex.istf.visual;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.OffsetDateTime;

/**
 * Writes and reads an OffsetDateTime as its ISO-8601 text.
 */
public class OffsetDateTimeAdapter extends TypeAdapter<OffsetDateTime> {

    @Override
    public void write(JsonWriter out, OffsetDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public OffsetDateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not an ISO offset date-time fails with DateTimeParseException.
        return OffsetDateTime.parse(in.nextString());
    }
}
