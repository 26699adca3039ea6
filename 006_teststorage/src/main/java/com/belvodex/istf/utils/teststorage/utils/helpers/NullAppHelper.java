/*
 * Do-nothing helper that returns null build info and empty known-exception text.
 */
package com.belvodex.istf.utils.teststorage.utils.helpers;

public class NullAppHelper implements IAppHelper {
    @Override
    public String getBuildInfo() {
        return null;
    }

    @Override
    public String fetchKnownException() {
        return "";
    }
}
