package com.elverel.service.repository.user;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * In the standard implementation, roles and configured usernames are the same.
 */
public enum StandardRepositoryUser implements IRepositoryUser {
    /**
     * The non-admin user for the repository. Always enabled.
     */
    APPUSER("jdbc.username", null, "jdbc.password", Optional.empty()),

    /**
     * The read-only user for repository (conditional)
     */
    READONLY("pgsql.readonly_username", "pgsql.readonly.enabled", "pgsql.readonly_password", Optional.empty()),

    /**
     * The remote service user for repository (conditional)
     */
    REMOTE("pgsql.remote_username", "pgsql.remote.enabled", "pgsql.remote_password", Optional.empty()),

    /**
     * The user that holds grants used by user-accessible administrative and informational
     * functions. Always enabled.
     */
    ADMINVIEWUSER("jdbc.admin_views_username", null, "jdbc.admin_views_password", Optional.empty()),
    /**
     * The user that holds grants used by server-access-only administrative and informational
     * functions; a member of the read-only role. Always enabled.
     */
    SERVERADMINVIEWUSER("jdbc.server_admin_views_username", null, "jdbc.server_admin_views_password", Optional.empty(), READONLY),

    /**
     * An admin user that needs elevated privileges.
     */
    ADMIN("pgsql.adminusername", null, "pgsql.adminpassword", Optional.of(true), APPUSER, ADMINVIEWUSER, RelationshipRepositoryUser.RELAPPUSER);

    private String m_usernameKey;
    private String m_enabledKey;
    private String m_passwordKey;
    private Optional<Boolean> m_needsElevatedPrivileges;
    private List<IRepositoryUser> m_roleMemberships;

    /**
     * Constants passed as role memberships must be declared above the constant that uses them,
     * since an enum constant cannot name a later one in its arguments. A null enabledKey means the
     * user is always enabled.
     */
    StandardRepositoryUser(String usernameKey, String enabledKey, String passwordKey, Optional<Boolean> needsElevatedPrivileges, IRepositoryUser... roleMemberships) {
        m_usernameKey = usernameKey;
        m_enabledKey = enabledKey;
        m_passwordKey = passwordKey;
        m_needsElevatedPrivileges = needsElevatedPrivileges;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so adding or removing
        // throws. No memberships gives an empty list.
        m_roleMemberships = Arrays.asList(roleMemberships);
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
        // This returns the shared list itself, so a set() by a caller would change the constant
        // for every later lookup.
        return m_roleMemberships;
    }
}
