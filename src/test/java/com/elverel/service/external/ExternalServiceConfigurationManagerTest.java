/*
 * Backs IConfiguration with a mutable Properties and captures every listener the manager
 * subscribes. That lets the test flip the pgsql enabled flag and replay an update. Of the three
 * external service configurations passed in, only pgsql is enabled, so only pgsql is listed. Its
 * flavor and master user come from external.service.pgsql.* keys, and its host and port from the
 * plain pgsql.* keys.
 */
package com.elverel.service.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.service.external.services.StandaloneGatewayConfiguration;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExternalServiceConfigurationManagerTest {

    @Test
    void listsExternalPostgresAndSeesItDisabled() {
        Properties properties = new Properties();
        properties.setProperty("external.service.pgsql.enabled", "true");
        properties.setProperty("external.service.pgsql.flavor", "generic");
        properties.setProperty("pgsql.host", "localhost");
        properties.setProperty("pgsql.port", "5432");
        properties.setProperty("external.service.pgsql.masteruser.username", "master");
        List<IPropertiesChangeListener> listeners = new ArrayList<>();
        IConfiguration configuration = new IConfiguration() {
            @Override
            public String getProperty(String key) {
                return properties.getProperty(key);
            }

            @Override
            public void watchTheseProperties(Set<String> keys, IPropertiesChangeListener listener, String subscriber) {
                // This runs while the manager is being constructed and fails the test if the pgsql
                // enabled flag is not among the watched keys.
                assertTrue(keys.contains("external.service.pgsql.enabled"));
                listeners.add(listener);
            }
        };

        ExternalServiceConfigurationManager manager = new ExternalServiceConfigurationManager(configuration, List.of(
            new ExternalPostgresConfiguration(), new ExternalStorageConfiguration(), new StandaloneGatewayConfiguration()));

        assertEquals(Set.of("pgsql"), manager.getConfiguredExternalServiceNames());
        ExternalPostgresConfiguration pgsql = manager.getPgsqlConfiguration();
        // The flavor string "generic" maps to RepositoryFlavor.GENERIC, and the port string "5432"
        // is read as the integer 5432.
        assertEquals(RepositoryFlavor.GENERIC, pgsql.getRepositoryFlavor());
        assertEquals("localhost", pgsql.getHost());
        assertEquals(5432, pgsql.getPort());
        assertEquals("master", pgsql.getMasterUsername());

        properties.setProperty("external.service.pgsql.enabled", "false");
        // The whole changed Properties is handed to each captured listener, in the same way the
        // configuration would push an update.
        listeners.forEach(listener -> listener.onPropertiesUpdate(properties));

        // After the update, pgsql counts as not external, and the configured set becomes empty
        // rather than keeping the old entry.
        assertFalse(manager.isServiceExternal("pgsql"));
        assertEquals(Set.of(), manager.getConfiguredExternalServiceNames());
    }
}
