package com.tableau.core.config;

import java.util.Optional;

/**
 * Read access to the application configuration.
 */
public interface IAppConfig {

    /**
     * Gets the value of the key converted to the given type, or empty if the key (or the key itself) is missing.
     */
    <T> Optional<T> getProperty(String key, Class<T> type);

    /**
     * Gets the value of the key converted to the given type.
     * @throws java.util.NoSuchElementException if the key is missing
     */
    default <T> T getRequiredProperty(String key, Class<T> type) {
        // An empty Optional makes orElseThrow raise NoSuchElementException.
        return getProperty(key, type).orElseThrow();
    }

    /**
     * @throws java.util.NoSuchElementException if the key is missing
     */
    default String getString(String key) {
        // The typed getters all go through getProperty, so an implementation supplies only
        // getProperty.
        return getRequiredProperty(key, String.class);
    }

    /**
     * @throws java.util.NoSuchElementException if the key is missing
     */
    default boolean getBool(String key) {
        return getRequiredProperty(key, Boolean.class);
    }

    /**
     * @throws java.util.NoSuchElementException if the key is missing
     */
    default int getInt(String key) {
        // The value is unboxed from Integer.
        return getRequiredProperty(key, Integer.class);
    }
}
