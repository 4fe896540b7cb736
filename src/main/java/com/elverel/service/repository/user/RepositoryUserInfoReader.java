package com.elverel.service.repository.user;

import com.tableau.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryConstants;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.source.IRepositoryUserInfoSource;
import com.elverel.service.repository.user.source.impl.BasicRepositoryUserInfoSource;
import com.elverel.service.repository.user.source.impl.HostedRepositoryUserInfoSource;

/**
 * Reads the repository flavor and the users' names and secrets from the app config.
 */
public class RepositoryUserInfoReader {
    /** Flavor of an external repository whose flavor is not configured */
    static final RepositoryFlavor DEFAULT_EXTERNAL_FLAVOR = RepositoryFlavor.RDS;

    private final IAppConfig m_appConfig;

    public RepositoryUserInfoReader(IAppConfig appConfig) {
        m_appConfig = appConfig;
    }

    /**
     * The flavor of the configured external repository, or PACKAGED if the repository is not external
     */
    public RepositoryFlavor getCurrentFlavor() {
        // A missing external-enabled flag counts as false, which gives PACKAGED.
        if (!m_appConfig.getProperty(RepositoryConstants.EXTERNAL_ENABLED, Boolean.class).orElse(false)) {
            return RepositoryFlavor.PACKAGED;
        }
        // An external repository with no flavor configured falls back to RDS. A configured string
        // goes through RepositoryFlavor.fromString.
        return m_appConfig.getProperty(RepositoryConstants.EXTERNAL_FLAVOR, String.class)
                .map(RepositoryFlavor::fromString)
                .orElse(DEFAULT_EXTERNAL_FLAVOR);
    }

    /**
     * @throws com.elverel.service.repository.user.source.RepositoryUserNotConfiguredException if the user's keys are missing
     */
    public IBasicRepositoryUserInfo getUserInfoForFlavor(IRepositoryUser user, RepositoryFlavor flavor) {
        // RDS reads credentials through the hosted source. Every other flavor, PACKAGED included,
        // uses the basic source. A fresh source is given the config on each call, so config
        // changes show on the next call.
        IRepositoryUserInfoSource source = flavor == RepositoryFlavor.RDS ?
                new HostedRepositoryUserInfoSource() :
                new BasicRepositoryUserInfoSource(flavor);
        source.updateConfig(m_appConfig);
        return source.getBasicUserInfo(user);
    }
}
