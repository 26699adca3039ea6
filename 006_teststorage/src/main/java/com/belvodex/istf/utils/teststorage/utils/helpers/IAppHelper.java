/*
 * Contract for supplying an application's build info and known-exception text.
 */
package com.belvodex.istf.utils.teststorage.utils.helpers;

public interface IAppHelper {
    String getBuildInfo();

    String fetchKnownException();
}
