package com.elverel.tabadmin.configuration;

import java.util.Map;
import java.util.Optional;

/**
 * The configuration of a service: a flat map of dotted keys to values.
 * {@code settings::getProperty} is an IAppConfig (com.tableau.core.config), whose getters throw on a missing key.
 */
public interface IConfigurationSettings extends Map<String, Object> {

    /**
     * @return the value of the key converted to the given type, or empty if the key is missing
     */
    <T> Optional<T> getProperty(String key, Class<T> type);

    /**
     * @return the value of the key as a string, or null if the key is missing
     */
    String getString(String key);

    /**
     * @return the value of the key as a boolean, false if the key is missing
     */
    boolean getBoolean(String key);

    /**
     * In ConfigurationSettingsImpl, the default applies when the key is missing or mapped to null.
     */
    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Adds (and replaces) the given settings.
     */
    void mergeWith(IConfigurationSettings other);

    /**
     * In ConfigurationSettingsImpl, a shallow copy: keys can change independently, but value
     * objects are shared.
     */
    IConfigurationSettings newCopy();
}
