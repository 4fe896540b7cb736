/*
 * Adapts configuration settings to an IRunAsUserProvider: each account getter reads one fixed
 * settings key through a shared lookup, which falls back to the JVM's user.name property when the
 * key has no value.
 */
package com.elverel.security;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

/**
 * Reads the run-as accounts from the configuration; an account that is not configured is the current user.
 */
public final class RunAsUserProviderFactory {
    /**
     * This key is also returned by getTabSvcAccountNameKey, so callers can name the setting and
     * not only read its value.
     */
    private static final String TABSVC_ACCOUNT_KEY = "service.runas.username";
    private static final String NETWORK_SERVICE_ACCOUNT_KEY = "service.runas.network_service_username";
    private static final String LOCAL_SERVICE_ACCOUNT_KEY = "service.runas.local_service_username";
    private static final String PRIVILEGED_ACCOUNT_KEY = "service.runas.privileged_username";

    private RunAsUserProviderFactory() {
    }

    public static IRunAsUserProvider newInstance(final IConfigurationSettings settings) {
        return new IRunAsUserProvider() {
            @Override
            public String getTabSvcAccountName() {
                return get(TABSVC_ACCOUNT_KEY);
            }

            @Override
            public String getTabSvcAccountNameKey() {
                return TABSVC_ACCOUNT_KEY;
            }

            @Override
            public String getNetworkServiceAccountName() {
                return get(NETWORK_SERVICE_ACCOUNT_KEY);
            }

            @Override
            public String getLocalServiceAccountName() {
                return get(LOCAL_SERVICE_ACCOUNT_KEY);
            }

            @Override
            public String getPrivilegedAccountName() {
                return get(PRIVILEGED_ACCOUNT_KEY);
            }

            // Only a null value falls back; an empty string is returned as it is. The settings are
            // queried on every call, and nothing is cached here.
            private String get(String key) {
                final String value = settings.getString(key);
                return value != null ? value : System.getProperty("user.name");
            }
        };
    }
}
