package com.elverel.service.repository.user.source;

import com.tableau.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.IRepositoryUserInfo;

import java.util.List;

/**
 * A source of properties for repository users.
 */
public interface IRepositoryUserInfoSource {

    /**
     * Get the repository flavor that this source provides properties for
     */
    RepositoryFlavor getRepositoryFlavor();

    /**
     * Get the properties associated with the given user
     */
    IRepositoryUserInfo getUserInfo(IRepositoryUser user);

    /**
     * Get the basic properties (like username and secret) associated with the given user
     */
    IBasicRepositoryUserInfo getBasicUserInfo(IRepositoryUser user);

    /**
     * Get the roles that the input role should be a member of. This
     * can be used to dynamically name those other roles.
     */
    List<IRepositoryUser> getRoleMemberships(IRepositoryUser user);

    /**
     * Get a normalized version of the user. The default returns the basic user info;
     * sources with their own normalization should override this.
     */
    default IBasicRepositoryUserInfo getNormalizedUserInfo(IRepositoryUser user) {
        // The default pair is an identity round trip. A source that overrides one of these methods
        // should override the other so that normalizing and converting back returns the original
        // user.
        return getBasicUserInfo(user);
    }

    /**
     * Convert normalized user info back to this source's form. The default returns it unchanged.
     */
    default IBasicRepositoryUserInfo fromNormalizedUserInfo(IBasicRepositoryUserInfo user) {
        // Inverse of getNormalizedUserInfo. Here it hands back the same instance.
        return user;
    }

    /**
     * Update the config this source reads its properties from.
     */
    void updateConfig(IAppConfig config);

}
