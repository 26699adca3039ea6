/*
 * Supplies XPath predicate fragments used in locators to recognise hidden elements.
 */
package com.belvodex.istf.webdriver.controls;

/**
 * Token constants used in XPATH
 */
public final class LocatorHelpers {
    private LocatorHelpers() {
    }

    private static String normalizeStyleEntry(String property, String value) {
        // Spaces are removed from the style attribute first, so "display: none" and "display:none"
        // both match. The result reads contains(translate(@style, ' ', ''),'display:none').
        return String.format("contains(translate(@style, ' ', ''),'%1$s:%2$s')", property, value);
    }

    public static final String STYLE_DISPLAY_NONE = normalizeStyleEntry("display", "none");

    public static final String STYLE_VISIBILITY_HIDDEN = normalizeStyleEntry("visibility", "hidden");

    /**
     * Only an exact class value matches, so "btn hidden" is not recognised.
     */
    public static final String CLASS_HIDDEN_OR_INVISIBLE = "@class='hidden' or @class='invisible'";
}
