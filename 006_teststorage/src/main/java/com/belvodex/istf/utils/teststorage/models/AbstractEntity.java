package com.belvodex.istf.utils.teststorage.models;

import com.belvodex.istf.utils.teststorage.utils.UUIDGenerator;

import java.util.UUID;

/**
 * An entity of the test storage, identified by its id; a new one gets a new id.
 */
public abstract class AbstractEntity {

    private UUID id;

    protected AbstractEntity() {
        this(UUIDGenerator.generate());
    }

    protected AbstractEntity(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
