package c3;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Features by config name: featureClasses maps a name to the feature's class, and each class has
 * one instance. No part of this tree is a Feature yet, so both maps stay empty and every name is
 * unknown.
 */
public final class FeatureRegistry {
    public static final Map<String, Class> featureClasses = new ArrayMap<>();
    private static final Map<Class, Feature> instances = new ArrayMap<>();

    private FeatureRegistry() {
    }

    /** The instance of the feature class, null when none is registered. */
    public static Feature getFeature(Class featureClass) {
        // Reads hold the map's lock, since ArrayMap is not thread-safe.
        synchronized (instances) {
            return instances.get(featureClass);
        }
    }
}
