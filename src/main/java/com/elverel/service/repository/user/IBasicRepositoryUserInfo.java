package com.elverel.service.repository.user;

/**
 * The login and secret of a repository user.
 */
public interface IBasicRepositoryUserInfo {

    String getLogin();

    String getUsername();

    String getSecret();

    /**
     * In RepositoryUserInfo this is the primary role's enabled flag.
     */
    boolean isEnabled();
}
