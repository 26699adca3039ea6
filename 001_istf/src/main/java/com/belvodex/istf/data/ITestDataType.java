/*
 * Declares two boolean queries that an implementing data type answers: isList and hasString.
 */
package com.belvodex.istf.data;

public interface ITestDataType {
    boolean isList();
    boolean hasString();
}
