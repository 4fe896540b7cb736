package com.elverel.tabadmin.agent.util.configuration;

import java.util.Properties;
import java.util.Set;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Read access to the configuration properties.
 */
public interface IConfiguration {

    /**
     * @return the value of the property, or null if it is not set
     */
    String getProperty(String key);

    /**
     * @return the value of the property converted to the type, or the default value if it is not set
     */
    default <T> T getProperty(String key, Class<T> type, T defaultValue) {
        String value = getProperty(key);
        // Strings such as "true" or "42" convert to common types. A value that cannot convert
        // throws instead of giving the default.
        return value == null ? defaultValue : DefaultConversionService.getSharedInstance().convert(value, type);
    }

    /**
     * Subscribes the listener to changes of the properties.
     * @throws UnsupportedOperationException if this configuration does not change
     */
    default void watchTheseProperties(Set<String> properties, IPropertiesChangeListener listener, String subscriber) {
        throw new UnsupportedOperationException("This configuration does not change");
    }

    /**
     * A configuration reading the properties; values that are not strings are read as their string form
     */
    static IConfiguration getIConfigurationFromProperties(Properties properties) {
        // Reads the Properties on every call, so later changes show through. Properties.get skips
        // the defaults that getProperty would consult.
        return key -> {
            Object value = properties.get(key);
            return value == null ? null : String.valueOf(value);
        };
    }
}
