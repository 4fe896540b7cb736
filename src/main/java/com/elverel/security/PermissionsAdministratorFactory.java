package com.elverel.security;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;

import java.nio.file.Path;
import java.util.Set;

/**
 * Makes the objects that grant the run-as user access to a service environment. The run-as user does not
 * change on Linux and no Windows ACL administrator ships with this code, so both do nothing.
 */
public final class PermissionsAdministratorFactory {
    private PermissionsAdministratorFactory() {
    }

    public static IPermissionsAdministrator newAdministrator() {
        // All three methods do nothing, so they may be called in any order, repeatedly, or not at
        // all.
        return new IPermissionsAdministrator() {
            @Override
            public void apply(String userName, ServiceEnvironment serviceEnvironment) {
            }

            @Override
            public void revert() {
            }

            @Override
            public void cleanup() {
            }
        };
    }

    public static IFilePermissions newFilePermissions() {
        // The set is ignored, so null or empty input makes no difference.
        return (Set<Path> lockedDownFiles) -> { };
    }
}
