package com.elverel.service.repository.user;

/**
 * The full information of a repository user, its roles included.
 */
public interface IRepositoryUserInfo extends IBasicRepositoryUserInfo {
}
