package com.belvodex.istf.sync;

import java.util.List;

/**
 * Collection used in {@link RequestProcessor}.
 *
 * @param <E> type of request stored in the collection
 */
public interface RequestQueue<E> {
    /**
     * Adds a new element to the collection.
     *
     * @param request element to be added to the collection
     */
    void offer(E request);

    /**
     * Retrieves and removes the element the collection that should be processed by  {@link RequestProcessor#perform()}.
     *
     * @return element to be processed or {@code null} if no element found to be processed
     */
    E poll();

    /**
     * Get all elements from the collection.
     *
     * @return collection of all stored elements
     */
    List<E> get();
}
