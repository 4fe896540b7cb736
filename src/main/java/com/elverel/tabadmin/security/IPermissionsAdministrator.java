package com.elverel.tabadmin.security;

import com.elverel.service.ServiceEnvironment;

/**
 * apply may throw any Exception, while revert and cleanup declare no checked exception.
 */
public interface IPermissionsAdministrator {
    /**
     * Grants the user access to the directories of the service environment.
     */
    void apply(String userName, ServiceEnvironment serviceEnvironment) throws Exception;

    /**
     * Undoes what apply did.
     */
    void revert();

    /**
     * Releases what apply used.
     */
    void cleanup();
}
