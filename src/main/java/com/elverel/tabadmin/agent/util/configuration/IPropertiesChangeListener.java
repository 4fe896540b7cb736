package com.elverel.tabadmin.agent.util.configuration;

import java.util.Properties;

/**
 * Listener of changes of the configuration properties.
 */
public interface IPropertiesChangeListener {

    /**
     * Called when watched properties change, with the full set of properties.
     */
    void onPropertiesUpdate(Properties properties);
}
