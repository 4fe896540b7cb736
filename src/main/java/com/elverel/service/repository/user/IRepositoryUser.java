package com.elverel.service.repository.user;

import java.util.List;
import java.util.Optional;

/**
 * A user of the repository, described by the configuration keys holding its name and password.
 */
public interface IRepositoryUser {

    /**
     * The enum implementations satisfy this with Enum.name().
     */
    String name();

    String getUsernameKey();

    /**
     * The key of the flag enabling the user, or null if the user is always enabled
     */
    String getEnabledKey();

    String getPasswordKey();

    /**
     * An empty Optional leaves the privilege unspecified.
     */
    Optional<Boolean> needsElevatedPrivileges();

    List<IRepositoryUser> defaultRoleMemberships();

    default boolean supportsPasswordRotation() {
        return false;
    }

    /**
     * The key of the name of the base role; without password rotation it is the username
     */
    default String getBaseRoleKey() {
        return getUsernameKey();
    }

    /**
     * Both previous keys default to null, in line with supportsPasswordRotation() defaulting to
     * false.
     */
    default String getPreviousUsernameKey() {
        return null;
    }

    default String getPreviousPasswordKey() {
        return null;
    }

    default boolean needsBypassRoleLevelSecurity() {
        return false;
    }
}
