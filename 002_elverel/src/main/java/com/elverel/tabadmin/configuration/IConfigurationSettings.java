package com.elverel.tabadmin.configuration;

import com.tableau.core.config.IAppConfig;

import java.util.Map;

/**
 * The configuration of a service: a flat map of dotted keys to values.
 */
public interface IConfigurationSettings extends Map<String, Object>, IAppConfig {

    /**
     * @return the value of the key as a string, or null if the key is missing
     */
    @Override
    String getString(String key);

    /**
     * @return the value of the key as a boolean, false if the key is missing
     */
    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Adds (and replaces) the given settings.
     */
    void mergeWith(IConfigurationSettings other);

    IConfigurationSettings newCopy();
}
