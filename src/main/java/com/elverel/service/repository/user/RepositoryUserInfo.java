package com.elverel.service.repository.user;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A repository user made of a primary role, and under password rotation a backup and a base role.
 * The login, username and secret are the primary role's.
 */
public class RepositoryUserInfo implements IRepositoryUserInfo {

    /**
     * The properties of a role; superuser, createDb, createRole and login are empty when left as they are.
     */
    public record Properties(boolean enabled, List<String> memberOf, Optional<Boolean> superuser,
                             Optional<Boolean> createDb, Optional<Boolean> createRole, Optional<Boolean> login,
                             boolean bypassRls) {
    }

    /**
     * A single database role: its login, username, secret and properties.
     */
    public record Role(String login, String username, String secret, Properties properties) {
    }

    private final Role m_primary;
    private final Role m_backup;
    private final Role m_base;

    /**
     * Builds a user with only a primary role. It has no memberships, leaves superuser, createDb,
     * createRole and login unset, has bypassRls false, and keeps backup and base null.
     */
    public RepositoryUserInfo(String login, String username, String secret, boolean enabled) {
        this(new Role(login, username, secret, new Properties(enabled, Collections.emptyList(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), false)), null, null);
    }

    /**
     * Backup and base may be null. The getters read only the primary, which must not be null.
     */
    public RepositoryUserInfo(Role primary, Role backup, Role base) {
        m_primary = primary;
        m_backup = backup;
        m_base = base;
    }

    @Override
    public String getLogin() {
        return m_primary.login();
    }

    @Override
    public String getUsername() {
        return m_primary.username();
    }

    @Override
    public String getSecret() {
        return m_primary.secret();
    }

    @Override
    public boolean isEnabled() {
        return m_primary.properties().enabled();
    }
}
