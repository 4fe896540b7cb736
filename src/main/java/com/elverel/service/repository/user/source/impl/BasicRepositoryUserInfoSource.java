package com.elverel.service.repository.user.source.impl;

import com.tableau.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RepositoryUserInfo;
import com.elverel.service.repository.user.source.IRepositoryUserInfoSource;
import com.elverel.service.repository.user.source.RepositoryUserNotConfiguredException;
import com.elverel.service.repository.user.source.RepositoryUserSourceException;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple, non dynamic source of properties for repository users.
 */
public class BasicRepositoryUserInfoSource implements IRepositoryUserInfoSource {
    /**
     * Constructs a new instance for the given flavor.
     */
    public BasicRepositoryUserInfoSource(RepositoryFlavor flavor) {
        // Config is unset until updateConfig is called. Any lookup before then dereferences a null
        // m_appConfig.
        m_flavor = flavor;
    }

    @Override
    public RepositoryUserInfo getUserInfo(IRepositoryUser user) {
        // With no enabled key, the short-circuit skips the config read. With a key, the value must
        // be present or this throws.
        boolean enabled = user.getEnabledKey() == null || getRequiredBooleanPropertyForUser(user.getEnabledKey(), user);
        final String primaryUsername = getRequiredStringPropertyForUser(user.getUsernameKey(), user);
        final String primarySecret = getRequiredStringPropertyForUser(user.getPasswordKey(), user);

        String baseRoleName;

        if (user.supportsPasswordRotation()) {
            // since we support secret rotation, the ultimate base role name should be deducible from the options
            // available to us
            baseRoleName = getRequiredStringPropertyForUser(user.getBaseRoleKey(), user);
        } else {
            // best that we can do is assume the baseRoleName is the primary
            baseRoleName = primaryUsername;
        }

        // Previous credentials are optional. Null means there is no rotation backup.
        String backupUsername = m_appConfig.getProperty(user.getPreviousUsernameKey(), String.class).orElse(null);
        String backupSecret = m_appConfig.getProperty(user.getPreviousPasswordKey(), String.class).orElse(null);

        // Base must prefix both logins. Example: base "app", primary "app_2", backup "app" passes.
        // Primary "app_2" with no backup is rejected, because without a backup the primary must
        // equal the base exactly.
        if (primaryUsername != null || baseRoleName != null) {
            // if base or primary are set, then they are both required
            if (baseRoleName == null || !primaryUsername.startsWith(baseRoleName)) {
                throw new RepositoryUserNotConfiguredException(user, String.format("Base username ('%s') for user %s did not match primary value ('%s')", baseRoleName, user, primaryUsername));
            } else if (backupUsername != null && !backupUsername.startsWith(baseRoleName)) {
                throw new RepositoryUserNotConfiguredException(user, String.format("Base username ('%s') for user %s did not match backup value ('%s')", baseRoleName, user, backupUsername));
            } else if (backupUsername == null && !primaryUsername.equals(baseRoleName)) {
                throw new RepositoryUserNotConfiguredException(user, String.format("Base username ('%s') for user %s did not exactly match primary value ('%s') when no backup was provided", baseRoleName, user, primaryUsername));
            }
        }

        boolean superuserAvailable = true; // default to true
        // There is no default branch, so any other flavor keeps enabled and superuserAvailable
        // unchanged. NONE and PACKAGED enable the user even if its enabled key is false.
        switch (getRepositoryFlavor()) {
            case GENERIC:
                // normal
                break;
            case NONE:
            case PACKAGED:
                enabled = true;
                break;
            case GCP:
                superuserAvailable = false;
                break;

            // Hosted flavors don't support being superuser.
            case RDS:
            case AZURE:
                superuserAvailable = false;
                break;
        }
        // Checked after the switch, and raised as a source error rather than a missing setting.
        if (getRepositoryFlavor() == RepositoryFlavor.AZURE && user.needsBypassRoleLevelSecurity()) {
            throw new RepositoryUserSourceException("Role "+user+" is configured for bypassRls but Azure doesn't support it");
        }

        final Optional<Boolean> wantsSuperuser = user.needsElevatedPrivileges();
        // Superuser is cleared where unavailable, but wantsSuperuser is still passed so the
        // request stays visible.
        final Optional<Boolean> superuser = superuserAvailable ? wantsSuperuser : Optional.empty();
        // The base role can log in only if one of the configured logins carries the base name. A
        // group-only base role is created disabled.
        final boolean baseEnabled = enabled && (Objects.equals(primaryUsername, baseRoleName) || Objects.equals(backupUsername, baseRoleName));
        final RepositoryUserInfo.Properties baseProperties = new RepositoryUserInfo.Properties(baseEnabled, getRoleMembershipNames(user),
                superuser, wantsSuperuser, wantsSuperuser, Optional.of(true),
                user.needsBypassRoleLevelSecurity());
        S_LOGGER.info("Setting up role {} with bypass:{}", user.name(), user.needsBypassRoleLevelSecurity());
        // No backup means primary equals base, as enforced above, so a single role is returned
        // with no backup or separate base.
        if (backupUsername == null) {
            return new RepositoryUserInfo(new RepositoryUserInfo.Role(primaryUsername, primaryUsername, primarySecret, baseProperties), null, null);
        }

        // Roles that don't carry the base name are members of the base role and get derived properties.
        final RepositoryUserInfo.Properties derivedProperties = new RepositoryUserInfo.Properties(enabled, Collections.singletonList(baseRoleName),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(true),
                user.needsBypassRoleLevelSecurity());

        // If primary and backup both equal the base, the backup's Role becomes baseRole, while
        // primary keeps its own Role object.
        RepositoryUserInfo.Role baseRole = null;

        // setup the primary role
        final RepositoryUserInfo.Role primary;
        if (Objects.equals(baseRoleName, primaryUsername)) {
            // special case: if primary==base then the primary is the base role
            baseRole = new RepositoryUserInfo.Role(primaryUsername, primaryUsername, primarySecret, baseProperties);
            primary = baseRole;
        } else {
            primary = new RepositoryUserInfo.Role(primaryUsername, primaryUsername, primarySecret, derivedProperties);
        }

        // setup the backup role
        final RepositoryUserInfo.Role backup;
        if (Objects.equals(baseRoleName, backupUsername)) {
            // special case: if backup==base then the backup is the base role
            baseRole = new RepositoryUserInfo.Role(backupUsername, backupUsername, backupSecret, baseProperties);
            backup = baseRole;
        } else {
            backup = new RepositoryUserInfo.Role(backupUsername, backupUsername, backupSecret, derivedProperties);
        }

        // This happens when neither login carries the base name. Example: base "app", primary
        // "app_2", backup "app_1" makes "app" a passwordless group role.
        if (baseRole == null) {
            // the base role is provided with base properties, but no password
            baseRole = new RepositoryUserInfo.Role(baseRoleName, baseRoleName, null, baseProperties);
        }

        return new RepositoryUserInfo(primary, backup, baseRole);
    }

    @Override
    public IBasicRepositoryUserInfo getBasicUserInfo(IRepositoryUser user) {
        // Unlike getUserInfo, there are no base-name checks and no flavor overrides. Enabled comes
        // from config only.
        boolean enabled = user.getEnabledKey() == null || getRequiredBooleanPropertyForUser(user.getEnabledKey(), user);
        final String primaryUsername = getRequiredStringPropertyForUser(user.getUsernameKey(), user);
        final String primarySecret = getRequiredStringPropertyForUser(user.getPasswordKey(), user);
        return new RepositoryUserInfo(primaryUsername, primaryUsername, primarySecret, enabled);
    }

    /**
     * Get the static/configured role memberships for the user.
     */
    @Override
    public List<IRepositoryUser> getRoleMemberships(IRepositoryUser user) {
        return user.defaultRoleMemberships();
    }

    public List<String> getRoleMembershipNames(IRepositoryUser user) {
        List<IRepositoryUser> members = getRoleMemberships(user);
        // Names are read from each membership's base role key. Memberships without one are dropped
        // with a warning, so the result may be shorter than the memberships, or empty.
        return members.stream()
                .map(membership -> {
                    Optional<String> usernameOpt = m_appConfig.getProperty(membership.getBaseRoleKey(), String.class);
                    return usernameOpt.orElseGet(() -> {
                        S_LOGGER.warn("Role {} : Cannot find rolename for {} for membership; this may be expected",
                                user, membership);
                        return null;
                    });
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public RepositoryFlavor getRepositoryFlavor() {
        return m_flavor;
    }

    @Override
    public void updateConfig(IAppConfig config) {
        m_appConfig = config;
    }

    /**
     * Get a property from config, throwing an exception if it's missing, and writing a message to the log
     * if it is blank to help triage misconfiguration
     *
     * @return A string value for the property
     * @throws RepositoryUserNotConfiguredException if the property is missing
     */
    String getRequiredStringPropertyForUser(String propertyKey, IRepositoryUser user) {

        try {
            String value = m_appConfig.getString(propertyKey);
            // Blank or the literal "null" only logs a warning. The value is still returned as is.
            if (StringUtils.isBlank(value) || value.equals("null")) {
                S_LOGGER.warn("Key: {} is not set. Looking for User: {}, Flavor: {}, Value: {}",
                        propertyKey, user, getRepositoryFlavor(), value);
            }
            return value;
        } catch (NoSuchElementException e) {
            // Only an absent key throws. A present but blank value passes through.
            throw new RepositoryUserNotConfiguredException(user,
                String.format("No value when looking for key %s for user %s in source for flavor %s",
                    propertyKey, user, getRepositoryFlavor()));
        }
    }

    /**
     * Similar to getRequiredStringPropertyForUser. Get a property as a Boolean value. Throws an exception if not set.
     */
    Boolean getRequiredBooleanPropertyForUser(String propertyKey, IRepositoryUser user) {
        try {
            // A missing key is reported as RepositoryUserNotConfiguredException naming the user
            // and flavor.
            return m_appConfig.getRequiredProperty(propertyKey, Boolean.class);
        } catch (NoSuchElementException e) {
            throw new RepositoryUserNotConfiguredException(user,
                String.format("No value when looking for key %s for user %s in source for flavor %s",
                    propertyKey, user, getRepositoryFlavor()));
        }
    }

    private static final Logger S_LOGGER = LoggerFactory.getLogger(BasicRepositoryUserInfoSource.class);
    private final RepositoryFlavor m_flavor;

    protected IAppConfig getAppConfig() {
        return m_appConfig;
    }

    private IAppConfig m_appConfig;


}
