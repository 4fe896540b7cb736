package com.elverel.service;

/**
 * Enumeration to represent whether or not the microservice database and/or java persistence system is initialized.
 */
public enum InitializationState {

    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    Uninitialized,      // Java persistence is not initialized.
    PreTsmUpgrade,      // Java persistence is not initialized but was determined to require special pre-tsmupgrade.
    Initializing,
    PreTsmUpgrading,    // Java persistence is not initialized and currently being pre-tsmupgraded.
    Upgrading,
    Initialized,        // Java persistence is pretsmupgraded or fully initialized.
}
