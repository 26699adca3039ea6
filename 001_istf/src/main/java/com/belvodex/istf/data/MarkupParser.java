package com.belvodex.istf.data;

/**
 * Parses markup value
 */
public interface MarkupParser {
    /**
     * Parses given markup data
     *
     * @param markup string markup in any format defined with implementation
     * @return parsed string
     */
    String parse(String markup);
}
