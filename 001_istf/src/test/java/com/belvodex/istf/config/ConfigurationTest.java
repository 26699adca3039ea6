/*
 * Exercises typed property lookup, the file-based property loader and the annotation-driven field
 * configurator. Fields marked Configurable are filled by a ClassConfigurator. One built from a
 * class fills static fields. One built from an instance fills that instance's fields, inherited
 * ones included, and a name passed to applyConfiguration picks a named configuration. Expected
 * values such as 7, "from-file" and "Login" come from the property and configuration resources
 * these classes read.
 */
package com.belvodex.istf.config;

import com.belvodex.istf.config.ClassConfigurator.Configurable;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.webdriver.ByT;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class ConfigurationTest {

    /**
     * Every field is annotated; untouched checks that a field with no configured value keeps its
     * initializer.
     */
    static class StaticTarget {
        @Configurable
        static String name = "default";
        @Configurable
        static int timeout = 0;
        @Configurable
        static List<String> tags;
        @Configurable
        static String untouched = "keep";
    }

    /**
     * The login configuration is expected to give helper an instance of this class, since after
     * applying it helper turns "ok" into "OK".
     */
    public static class Upper implements Function<String, String> {
        @Override
        public String apply(String s) {
            return s.toUpperCase();
        }
    }

    static class BasePage {
        /**
         * Declared on the superclass, so the tests show that configuration reaches inherited
         * fields as well.
         */
        @Configurable(byClassName = true)
        Function<String, String> helper = s -> s;
    }

    static class Page extends BasePage {
        @Configurable
        String title = "none";
        @Configurable
        By locator = By.id("page");
        @Configurable
        HashMap<String, String> limits = new HashMap<>();
        @Configurable
        ByT rows = ByT.xpath("//tr[%s]");
        /**
         * Built from this instance, so applyConfiguration works on this object and returns it,
         * which the assertSame below checks.
         */
        ClassConfigurator config = new ClassConfigurator(this);
    }

    @Test
    public void propertiesAreTypedWithDefaults() {
        // The same key is read as int and as long; the type of the default picks the type of the
        // result.
        assertEquals(PropertyProvider.getProperty("typed.number", 1), 7);
        assertEquals(PropertyProvider.getProperty("typed.number", 1L), 7L);
        assertTrue(PropertyProvider.getProperty("typed.flag", false));
        assertEquals(PropertyProvider.getProperty("typed.missing", 5), 5);
        // A missing key with no default gives the empty string, but an explicit null default gives
        // null.
        assertEquals(PropertyProvider.getProperty("typed.missing"), "");
        assertNull(PropertyProvider.getProperty("typed.missing", null));
        assertThrows(IstfException.class, () -> PropertyProvider.getPropertyOrThrow("typed.missing"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void fileLoaderReadsTheBaseFolderEachTimeWithACustomFolder() {
        // Reads once so the provider has loaded before the custom folder property is set.
        PropertyProvider.getProperty("typed.number");
        System.setProperty("test.customprops", "classes");
        try {
            // Two fresh loads in a row must both still see the base folder's value of 7 while the
            // custom folder is set.
            assertEquals(new FileBasedPropertyLoader().load().getProperty("typed.number"), "7");
            assertEquals(new FileBasedPropertyLoader().load().getProperty("typed.number"), "7");
        } finally {
            // Cleared in finally so later tests do not run with the custom folder set.
            System.clearProperty("test.customprops");
        }
    }

    @Test
    public void staticFieldsComeFromDefaultConfigurationAndProperties() {
        // Built from a class, so only static fields are filled.
        new ClassConfigurator(StaticTarget.class).applyConfiguration();
        assertEquals(StaticTarget.name, "from-file");
        assertEquals(StaticTarget.timeout, 42);
        // A list-typed field receives a list value.
        assertEquals(StaticTarget.tags, Arrays.asList("a", "b"));
        assertEquals(StaticTarget.untouched, "keep");
    }

    @Test
    public void namedConfigurationFillsInstanceAndSuperclassFields() {
        Page page = new Page();
        // The name uses a backslash separator and still finds the same configuration that
        // pages/login names.
        assertSame(page.config.applyConfiguration("pages\\login"), page);
        assertEquals(page.title, "Login");
        assertEquals(page.locator, By.xpath("//form"));
        assertEquals(page.limits.get("users"), "3");
        assertEquals(page.rows.format(2), By.xpath("//li[2]"));
        assertEquals(page.helper.apply("ok"), "OK");

        // A null name puts fields back to their initializer values, as title and locator show.
        page.config.applyConfiguration(null);
        assertEquals(page.title, "none");
        assertEquals(page.locator, By.id("page"));
        // A configuration that does not exist also resets helper to its identity initializer.
        page.config.applyConfiguration("pages/missing");
        assertEquals(page.helper.apply("ok"), "ok");
    }

    @Test
    public void configurationExistsPerClass() {
        // Existence is per class: Page has pages/login, StaticTarget does not, and neither has
        // pages/missing.
        assertTrue(new ClassConfigurator(Page.class).isConfigurationExist("pages/login", false));
        assertFalse(new ClassConfigurator(StaticTarget.class).isConfigurationExist("pages/login", true));
        assertFalse(new ClassConfigurator(Page.class).isConfigurationExist("pages/missing", true));
    }
}
