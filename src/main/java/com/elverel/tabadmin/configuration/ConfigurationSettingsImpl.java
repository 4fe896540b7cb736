/*
 * A HashMap-backed configuration whose typed getters go through getProperty. Values already of the
 * requested type pass through, and other values are parsed from their text. mergeWith is a putAll
 * that overwrites shared keys, and newCopy copies the entries into a new instance.
 */
package com.elverel.tabadmin.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ConfigurationSettingsImpl extends HashMap<String, Object> implements IConfigurationSettings {

    public ConfigurationSettingsImpl() {
    }

    public static IConfigurationSettings newConfigurationSettings() {
        return new ConfigurationSettingsImpl();
    }

    public static IConfigurationSettings newConfigurationSettings(Map<String, Object> values) {
        final ConfigurationSettingsImpl settings = new ConfigurationSettingsImpl();
        // A shallow copy: the new map holds the same value objects as the source.
        settings.putAll(values);
        return settings;
    }

    /**
     * Converts the value from its text when it is not of the given type (String, Boolean, Integer or Long).
     */
    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        final Object value = get(key);
        // A missing key or a null value gives an empty Optional, since type.cast(null) returns
        // null.
        if (value == null || type.isInstance(value)) {
            return Optional.ofNullable(type.cast(value));
        }
        // Example: the Long 8080 requested as Integer becomes the text "8080", and Integer.valueOf
        // turns it into 8080. Text that is not a number throws NumberFormatException.
        final String text = value.toString();
        if (type == String.class) {
            return Optional.of(type.cast(text));
        } else if (type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" (ignoring case), so "yes" or "1" read as
            // false.
            return Optional.of(type.cast(Boolean.valueOf(text)));
        } else if (type == Integer.class) {
            return Optional.of(type.cast(Integer.valueOf(text)));
        } else if (type == Long.class) {
            return Optional.of(type.cast(Long.valueOf(text)));
        }
        // Any other requested type, such as Double, ends here when the stored value is not already
        // of that type.
        throw new ClassCastException(String.format("%s is not a %s: %s", key, type.getName(), text));
    }

    @Override
    public String getString(String key) {
        return getProperty(key, String.class).orElse(null);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Only a missing key or a null value falls back to the default; present text that is not
        // "true" reads as false.
        return getProperty(key, Boolean.class).orElse(defaultValue);
    }

    @Override
    public void mergeWith(IConfigurationSettings other) {
        putAll(other);
    }

    @Override
    public IConfigurationSettings newCopy() {
        return newConfigurationSettings(this);
    }
}
