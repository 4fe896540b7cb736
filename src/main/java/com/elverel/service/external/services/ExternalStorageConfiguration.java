/*
 * Tracks whether NATS-backed external storage is on. Both the NATS feature flag and nats.enabled
 * must be true, and each defaults to false. While it is on, the class keeps the file-system
 * directory taken from sos.provider.fileSystem.dir. readConfiguration resets through disable
 * first, so the directory becomes an empty string whenever the flags are not both true. The
 * pending flag is only set and read through its accessors; reading and disabling leave it as it
 * is.
 */
package com.elverel.service.external.services;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Configuration for external storage for NATS.
 */
@Component
public class ExternalStorageConfiguration implements IExternalServiceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalStorageConfiguration.class);

    public static final String NATS_FEATURE_FLAG = "features.NATS";
    public static final String NATS_ENABLED = "nats.enabled";

    public static final String NATS_ROOT_DIR_NAME = "tableau_data";
    public static final String SOS_FILESYSTEM_DIR = "sos.provider.fileSystem.dir";
    public static final String DATAENGINE_DATABASE_DIR = "dataengine.database_dir";
    public static final String FILESTORE_ROOT = "filestore.root";
    public static final String NATS_SNAPSHOT_REAP_HOLDOFF = "nats.snapshot.reap_holdoff.minutes";
    /**
     * Matches any name that starts with "sos." followed by at least one more character; for
     * example, "sos.provider.fileSystem.dir" matches and "sos." alone does not.
     */
    public static final String SOS_BLACKLISTED_REGEXES = "^sos\\..+";

    private boolean m_enabled;
    private boolean m_enablePending;

    /** File system directory */
    private String m_fileSystemDir;

    @Override
    public ServiceConfiguration getServiceConfiguration() {
        return ServiceConfiguration.FILESTORE;
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void readConfiguration(IConfiguration configuration) {
        LOGGER.info("Reading configuration...");
        disable();
        if (m_enabled = (configurationEnablesExternalService(configuration))) {
            LOGGER.info("External Storage is configured");
            // This can be null when the property is absent, even though the service is enabled.
            m_fileSystemDir = configuration.getProperty(SOS_FILESYSTEM_DIR);
        }
    }

    @Override
    public boolean configurationEnablesExternalService(IConfiguration configuration) {
        return (configuration.getProperty(NATS_FEATURE_FLAG, Boolean.class, false) && configuration.getProperty(NATS_ENABLED, Boolean.class, false));
    }

    @Override
    public void disable() {
        m_enabled = false;
        // Set to an empty string rather than null while disabled.
        m_fileSystemDir = "";
    }

    @Override
    public Set<String> getWatchableProperties() {
        return ImmutableSet.of(NATS_ENABLED, SOS_FILESYSTEM_DIR, NATS_FEATURE_FLAG);
    }

    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        Predicate<String> predicates = ImmutableSet.of(NATS_FEATURE_FLAG, NATS_ENABLED, NATS_ROOT_DIR_NAME, DATAENGINE_DATABASE_DIR, FILESTORE_ROOT)::contains;
        // Each regex becomes a find-based predicate, which is why the pattern carries its own ^
        // anchor. The reduce starts from a predicate that rejects everything, so an empty regex
        // set adds no matches, and the regex matches are OR-ed with the exact-name set.
        predicates = predicates.or(
            ImmutableSet.of(SOS_BLACKLISTED_REGEXES)
            .stream()
            .map(Pattern::compile)
            .map(Pattern::asPredicate)
            .reduce(x -> false, Predicate::or));
        return predicates;
    }

    public void setEnablePending(boolean pending) {
        m_enablePending = pending;
    }

    public boolean isEnablePending() {
        return m_enablePending;
    }

    public String getFileSystemDir() {
        return m_fileSystemDir;
    }
}
