/*
 * Produces time-based (version 1) UUIDs through the Java UUID Generator library.
 */
package com.belvodex.istf.utils.teststorage.utils;

import com.fasterxml.uuid.Generators;

import java.util.UUID;

public final class UUIDGenerator {

    public static UUID generate() {
        return Generators.timeBasedGenerator().generate();
    }

}
