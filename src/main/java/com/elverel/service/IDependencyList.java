package com.elverel.service;

import java.util.List;

/**
 * Provides the dependencies of a module.
 */
public interface IDependencyList {

    String getModuleName();

    /**
     * Names of the modules that this module depends on.
     */
    List<String> getDependencies();

}
