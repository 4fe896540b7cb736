package com.elverel.tabadmin.configuration;

import com.sun.jna.Platform;
import com.elverel.service.TabProcessRunner;
import com.elverel.service.TabServiceEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The Windows firewall rule of a service, managed when features.TsmFirewallManagement is on;
 * close() deletes the rule.
 */
public final class AppFirewallManager implements Closeable {
    private final String m_ruleName;

    private AppFirewallManager(String ruleName) {
        m_ruleName = ruleName;
    }

    /**
     * @return the manager of the service's firewall rule, or null where firewall rules are not managed
     */
    public static AppFirewallManager newInstance(IConfigurationSettings config, TabServiceEnvironment environment) {
        // Rules are managed only on Windows with the feature on, so callers must handle the null.
        if (!Platform.isWindows() || !config.getBoolean("features.TsmFirewallManagement")) {
            return null;
        }
        // The rule is named after the service's unique name, and close deletes it by that name.
        return new AppFirewallManager(environment.getUniqueName());
    }

    @Override
    public void close() throws IOException {
        try {
            final int result = TabProcessRunner.newInstance()
                    .withCommands("netsh", "advfirewall", "firewall", "delete", "rule", "name=" + m_ruleName)
                    .execute(60, TimeUnit.SECONDS);
            // A non-zero netsh exit code fails the close.
            if (result != 0) {
                throw new IOException("netsh failed to delete the firewall rule " + m_ruleName + ": " + result);
            }
        } catch (IOException e) {
            // Passed through as is, so it is not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an interrupted wait, is wrapped so that close throws only
            // IOException.
            throw new IOException(e);
        }
    }
}
