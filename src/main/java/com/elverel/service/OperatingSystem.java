package com.elverel.service;

/**
 * Enumeration to represent OS for Tableau Server.
 */
public enum OperatingSystem {
    /**
     * Reordering changes ordinal values; only these two platforms are represented.
     */
    Windows, Linux
}
