package com.belvodex.istf.config;

import com.belvodex.istf.exceptions.IstfException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

/**
 * Fills the fields marked {@link Configurable} from configuration files on the classpath:
 * {@code config/classes/<name>.json}, holding per simple class name the values by field name,
 * e.g. {@code {"Table": {"headerLocator": "./thead/tr"}, "Cell": {"cellHintLocator": "xpath: ./span"}}}.
 * <ul>
 * <li>{@code new ClassConfigurator(SomeClass.class).applyConfiguration()} fills the static fields
 * from {@code config/classes/default.json}; a property {@code SomeClass.field} or {@code field}
 * (see {@link PropertyProvider}) wins over the file.</li>
 * <li>{@code new ClassConfigurator(this).applyConfiguration(name)} sets the instance fields of the
 * object's class and its superclasses back to the values they had when the configurator was made,
 * then fills them from the named configuration.</li>
 * </ul>
 * Values are JSON; a locator ({@code By}, {@code ByT}) is written as its factory method and
 * argument, e.g. {@code "xpath: //div"}; with {@code byClassName} the value names a class whose
 * no-argument constructor makes the field's object.
 */
public class ClassConfigurator {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Configurable {
        boolean byClassName() default false;
    }

    private static final String CONFIGURATIONS_ROOT = "config/classes/";
    private static final String DEFAULT_CONFIGURATION = "default";
    private static final Map<String, Optional<JsonObject>> configurations = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();

    private final Class<?> configuredClass;
    private final Object target;
    private final Map<Field, Object> defaults = new LinkedHashMap<>();

    public ClassConfigurator(Class<?> configuredClass) {
        this.configuredClass = configuredClass;
        this.target = null;
    }

    public ClassConfigurator(Object target) {
        this.configuredClass = target.getClass();
        this.target = target;
        for (Field field : configurableFields(false)) {
            try {
                defaults.put(field, field.get(target));
            } catch (IllegalAccessException e) {
                throw new IstfException("Cannot read " + field, e);
            }
        }
    }

    public void applyConfiguration() {
        Optional<JsonObject> configuration = load(DEFAULT_CONFIGURATION);
        for (Field field : configurableFields(true)) {
            String className = field.getDeclaringClass().getSimpleName();
            String property = PropertyProvider.getProperty(className + "." + field.getName(),
                    PropertyProvider.getProperty(field.getName(), null));
            if (property != null) {
                set(field, null, fromText(field, property));
            } else {
                configuration.map(c -> c.getAsJsonObject(className)).filter(s -> s.has(field.getName()))
                        .ifPresent(section -> set(field, null, section.get(field.getName())));
            }
        }
    }

    /**
     * @param configurationName the configuration's file name without extension, may hold folders;
     *                          null or a missing one leaves the default values
     * @return the configured object
     */
    public Object applyConfiguration(String configurationName) {
        defaults.forEach((field, value) -> {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IstfException("Cannot set " + field, e);
            }
        });
        Optional<JsonObject> configuration = configurationName == null ? Optional.empty() : load(configurationName);
        configuration.ifPresent(root -> {
            for (Field field : defaults.keySet()) {
                for (Class<?> cls = configuredClass; cls != field.getDeclaringClass().getSuperclass(); cls = cls.getSuperclass()) {
                    JsonObject section = root.getAsJsonObject(cls.getSimpleName());
                    if (section != null && section.has(field.getName())) {
                        set(field, target, section.get(field.getName()));
                        break;
                    }
                }
            }
        });
        return target;
    }

    /**
     * @param includeSuperclasses also look for the sections of the superclasses
     * @return true when the named configuration has a section for the class
     */
    public boolean isConfigurationExist(String configurationName, boolean includeSuperclasses) {
        Optional<JsonObject> configuration = load(configurationName);
        for (Class<?> cls = configuredClass; configuration.isPresent() && cls != null; cls = cls.getSuperclass()) {
            if (configuration.get().has(cls.getSimpleName())) {
                return true;
            }
            if (!includeSuperclasses) {
                break;
            }
        }
        return false;
    }

    private List<Field> configurableFields(boolean statics) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> cls = configuredClass; cls != null && cls != Object.class; cls = statics ? null : cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(Configurable.class) && Modifier.isStatic(field.getModifiers()) == statics) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Optional<JsonObject> load(String configurationName) {
        return configurations.computeIfAbsent(configurationName.replace('\\', '/'), name -> {
            try (InputStream in = ClassConfigurator.class.getClassLoader().getResourceAsStream(CONFIGURATIONS_ROOT + name + ".json")) {
                return in == null ? Optional.empty()
                        : Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                throw new IstfException("Cannot read configuration " + name, e);
            }
        });
    }

    private static JsonElement fromText(Field field, String text) {
        Class<?> type = field.getType();
        if (type == String.class || field.getAnnotation(Configurable.class).byClassName() || !isPlain(type)) {
            return new JsonPrimitive(text);
        }
        return JsonParser.parseString(text);
    }

    private static boolean isPlain(Class<?> type) {
        return ClassUtils.isPrimitiveOrWrapper(type) || type.isEnum() || Map.class.isAssignableFrom(type)
                || Iterable.class.isAssignableFrom(type) || type.isArray();
    }

    private static void set(Field field, Object target, JsonElement value) {
        try {
            field.set(target, convert(field, value));
        } catch (Exception e) {
            throw new IstfException(String.format("Cannot configure %s with %s", field, value), e);
        }
    }

    private static Object convert(Field field, JsonElement value) throws ReflectiveOperationException {
        Class<?> type = field.getType();
        if (value.isJsonNull()) {
            return null;
        }
        if (field.getAnnotation(Configurable.class).byClassName()) {
            return Class.forName(value.getAsString()).getDeclaredConstructor().newInstance();
        }
        if (value.isJsonPrimitive() && type != String.class && !isPlain(type)) {
            return locator(type, value.getAsString());
        }
        return gson.fromJson(value, field.getGenericType());
    }

    /**
     * Makes a locator from its text, such as "xpath: //a" or "By.cssSelector: a", through the
     * type's static factory method of that name.
     */
    private static Object locator(Class<?> type, String text) throws ReflectiveOperationException {
        int colon = text.indexOf(':');
        if (colon < 0) {
            throw new IstfException(String.format("'%s' is not a locator like 'xpath: //a'", text));
        }
        String factory = text.substring(0, colon).trim();
        factory = factory.substring(factory.lastIndexOf('.') + 1);
        Method method = type.getMethod(factory, String.class);
        if (!Modifier.isStatic(method.getModifiers()) || !type.isAssignableFrom(method.getReturnType())) {
            throw new IstfException(String.format("%s has no factory method %s", type.getSimpleName(), factory));
        }
        return method.invoke(null, text.substring(colon + 1).trim());
    }
}
