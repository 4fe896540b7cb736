/*
 * Enumerates the users of an external repository as IRepositoryUser values. Each constant holds
 * the configuration keys for its name, enable flag and password, and whether it needs elevated
 * privileges; none has default role memberships.
 */
package com.elverel.service.repository.user;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Repository users of an external repository.
 */
public enum ExternalRepositoryUser implements IRepositoryUser {
    /**
     * The master user of an external repository (the master-user keys of the external RepositoryFlavors).
     */
    SUPERUSER("external.service.pgsql.masteruser.username", null, "external.service.pgsql.masteruser.password", Optional.of(true));

    private String m_usernameKey;
    /**
     * Null for SUPERUSER, which the interface contract reads as always enabled.
     */
    private String m_enabledKey;
    private String m_passwordKey;
    /**
     * Three states: empty leaves the need unspecified, and SUPERUSER states true.
     */
    private Optional<Boolean> m_needsElevatedPrivileges;

    ExternalRepositoryUser(String usernameKey, String enabledKey, String passwordKey, Optional<Boolean> needsElevatedPrivileges) {
        m_usernameKey = usernameKey;
        m_enabledKey = enabledKey;
        m_passwordKey = passwordKey;
        m_needsElevatedPrivileges = needsElevatedPrivileges;
    }

    @Override
    public String getUsernameKey() {
        return m_usernameKey;
    }

    @Override
    public String getEnabledKey() { return m_enabledKey; }

    @Override
    public String getPasswordKey() {
        return m_passwordKey;
    }

    @Override
    public Optional<Boolean> needsElevatedPrivileges() {
        return m_needsElevatedPrivileges;
    }

    @Override
    public List<IRepositoryUser> defaultRoleMemberships() {
        // No role memberships are granted by default.
        return Collections.emptyList();
    }
}
