package com.elverel.security;

/**
 * Provides a central place to store data about the RunAs users to run Tableau Server
 * on bootstrap, tsm, and tabsvc.
 */
public interface IRunAsUserProvider {

    String getTabSvcAccountName();

    String getTabSvcAccountNameKey();

    String getNetworkServiceAccountName();

    String getLocalServiceAccountName();

    String getPrivilegedAccountName();

}
