/*
 * Enumerates the users of the relationship services as IRepositoryUser values. Each constant holds
 * the configuration keys for its name, enable flag and password, and its privilege need; none has
 * default role memberships.
 */
package com.elverel.service.repository.user;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Repository users of the relationship services.
 */
public enum RelationshipRepositoryUser implements IRepositoryUser {
    /**
     * The non-admin user of the relationship services.
     */
    RELAPPUSER("jdbc.relationship_username", null, "jdbc.relationship_password", Optional.empty());

    private String m_usernameKey;
    /**
     * Null for RELAPPUSER, which the interface reads as always enabled.
     */
    private String m_enabledKey;
    private String m_passwordKey;
    /**
     * Empty for RELAPPUSER, so its need for elevated privileges is left unspecified, not stated as
     * false.
     */
    private Optional<Boolean> m_needsElevatedPrivileges;

    RelationshipRepositoryUser(String usernameKey, String enabledKey, String passwordKey, Optional<Boolean> needsElevatedPrivileges) {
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
        return Collections.emptyList();
    }
}
