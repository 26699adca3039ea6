package com.belvodex.istf.webdriver.controls.composite.assets.metadata;

import com.belvodex.istf.exceptions.IstfException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The assets of a form: a subclass declares them as static {@link AssetDescriptor} fields, e.g.
 * {@code public static final AssetDescriptor<TextBox> NAME = new AssetDescriptor<>("Name", TextBox.class);}
 */
public abstract class MetaData {

    /**
     * @return the descriptors of the class and its superclasses, in the order they are declared
     */
    public static List<AssetDescriptor<?>> getAssets(Class<? extends MetaData> metaDataClass) {
        List<AssetDescriptor<?>> assets = new ArrayList<>();
        if (metaDataClass.getSuperclass() != MetaData.class) {
            assets.addAll(getAssets(metaDataClass.getSuperclass().asSubclass(MetaData.class)));
        }
        for (Field field : metaDataClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && AssetDescriptor.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    assets.add((AssetDescriptor<?>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IstfException("Cannot read asset " + field, e);
                }
            }
        }
        return assets;
    }
}
