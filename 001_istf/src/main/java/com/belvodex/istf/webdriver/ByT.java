package com.belvodex.istf.webdriver;

import org.openqa.selenium.By;

/**
 * Locator template: {@link #format(Object...)} fills the template with {@link String#format} and
 * makes the locator of its kind, e.g. {@code ByT.xpath("//td[%s]").format(2)}.
 */
public class ByT {

    public enum Type {
        XPATH("xpath"), CHAINED("chained");

        public final String value;

        Type(String value) {
            this.value = value;
        }
    }

    protected final String template;
    protected final Type type;

    protected ByT(String template, Type type) {
        this.template = template;
        this.type = type;
    }

    public static ByT xpath(String template) {
        return new ByT(template, Type.XPATH);
    }

    public By format(Object... args) {
        if (type != Type.XPATH) {
            throw new UnsupportedOperationException("Cannot format a locator of type " + type.value);
        }
        return By.xpath(String.format(template, args));
    }

    @Override
    public String toString() {
        return "ByT." + type.value + ": " + template;
    }
}
