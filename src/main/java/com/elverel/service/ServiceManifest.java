/*
 * Holds a service's manifest settings and reads and writes them as JSON. Jackson builds instances
 * through the nested Builder. Its constructor requires and validates baseName, each remaining
 * property goes through a with-method, and build hands back the instance. A property that is never
 * set keeps the default from its field initializer. The builder fills one manifest in place, so
 * the builder and every manifest it returns share that object.
 */
package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.status.StatusQueryDataType;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Routes deserialization through Builder. Under Jackson's default "with" prefix, a JSON property
 * such as "autoEnable" maps to withAutoEnable.
 */
@JsonDeserialize(builder = ServiceManifest.Builder.class)
public final class ServiceManifest
{
    /**
     * Private, so manifests can only come from Builder, including during JSON loading.
     */
    private ServiceManifest()
    {
    }

    public int getAutoRestartDelaySeconds()
    {
        return m_autoRestartDelaySeconds;
    }

    public ServiceActions getActions()
    {
        return m_actions;
    }

    public boolean isAutoEnable()
    {
        return m_isAutoEnable;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public int getEnableTimeoutSeconds()
    {
        return m_enableTimeoutSeconds;
    }

    public int getDisableTimeoutSeconds()
    {
        return m_disableTimeoutSeconds;
    }

    public int getInstallTimeoutSeconds()
    {
        return m_installTimeoutSeconds;
    }

    public int getUninstallTimeoutSeconds()
    {
        return m_uninstallTimeoutSeconds;
    }

    public IServiceManager.ServiceManagerType getServiceManager()
    {
        return m_serviceManager;
    }

    /**
     * Returns the held list itself, not a copy, so changes made by a caller show up in this
     * manifest.
     */
    public List<Package> getPackages()
    {
        return m_packages;
    }

    public String getBaseName()
    {
        return m_baseName;
    }

    public String getMemoryManager()
    {
        return m_memoryManager;
    }

    public boolean getRequiresLicense()
    {
        return m_requiresLicense;
    }

    public String getLinuxKillMode()
    {
        return m_linuxKillMode;
    }

    public int getAutoRestartMaxAttempts()
    {
        return m_autoRestartMaxAttempts;
    }

    public int getAutoRestartLookbackWindowSeconds()
    {
        return m_autoRestartLookbackWindowSeconds;
    }

    public int getSaveHeapdumpsCount()
    {
        return m_saveHeapdumpsCount;
    }

    public boolean getDeployMessageBusConfigurations()
    {
        return m_deployMessageBusConfigurations;
    }

    public StatusQueryDataType getStatusQuery()
    {
        return m_statusQuery;
    }

    /**
     * Because of the builder annotation, loading goes through Builder, so a JSON baseName that
     * breaks the name rules fails in the Builder constructor.
     */
    public static ServiceManifest loadJson(final Path path)
    {
        return Json.readValue(path, ServiceManifest.class);
    }

    public static ServiceManifest loadJson(final InputStream stream)
    {
        return Json.readValue(stream, ServiceManifest.class);
    }

    public void saveJson(final Path path)
    {
        Json.writePrettyValue(path, this);
    }

    public void saveJson(final OutputStream stream)
    {
        Json.writePrettyValue(stream, this);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }

        if ((o == null) || (o.getClass() != getClass()))
        {
            return false;
        }

        final ServiceManifest other = (ServiceManifest) o;

        // @formatter:off
        return new EqualsBuilder()
                .append(other.m_isAutoEnable, m_isAutoEnable)
                .append(other.m_autoRestartDelaySeconds, m_autoRestartDelaySeconds)
                .append(other.m_disableTimeoutSeconds, m_disableTimeoutSeconds)
                .append(other.m_enableTimeoutSeconds, m_enableTimeoutSeconds)
                .append(other.m_installTimeoutSeconds, m_installTimeoutSeconds)
                .append(other.m_uninstallTimeoutSeconds, m_uninstallTimeoutSeconds)
                .append(other.m_autoRestartMaxAttempts, m_autoRestartMaxAttempts)
                .append(other.m_autoRestartLookbackWindowSeconds, m_autoRestartLookbackWindowSeconds)
                .append(other.m_saveHeapdumpsCount, m_saveHeapdumpsCount)
                .append(other.m_deployMessageBusConfigurations, m_deployMessageBusConfigurations)
                .append(other.m_serviceManager, m_serviceManager)
                .append(other.m_packages, m_packages)
                .append(other.m_memoryManager, m_memoryManager)
                .append(other.m_linuxKillMode, m_linuxKillMode)
                .append(other.m_baseName, m_baseName)
                .append(other.m_description, m_description)
                .append(other.m_displayName, m_displayName)
                .append(other.m_actions, m_actions)
                .isEquals();
        // @formatter:on
    }

    /**
     * Hashes only fields that equals also compares, so equal manifests get equal hashes.
     */
    @Override
    public int hashCode()
    {
        // @formatter:off
        return new HashCodeBuilder(17, 31)
                .append(m_isAutoEnable)
                .append(m_autoRestartDelaySeconds)
                .append(m_baseName)
                .append(m_displayName)
                .append(m_description)
                .append(m_disableTimeoutSeconds)
                .append(m_enableTimeoutSeconds)
                .append(m_installTimeoutSeconds)
                .append(m_uninstallTimeoutSeconds)
                .append(m_autoRestartDelaySeconds)
                .append(m_serviceManager)
                .toHashCode();
        // @formatter:on
    }

    /**
     * Fields that are never set keep these initial values. m_serviceManager has no default, so a
     * manifest without one returns null from getServiceManager.
     */
    private ServiceActions m_actions;
    /**
     * Starts as an empty list, so getPackages returns a list even when no packages were given.
     */
    private List<Package> m_packages = new ArrayList<Package>();
    private int m_autoRestartDelaySeconds = 10;
    private boolean m_isAutoEnable;
    private String m_description;
    private String m_displayName;
    private int m_enableTimeoutSeconds = 60;
    private int m_disableTimeoutSeconds = 15;
    private int m_installTimeoutSeconds = 60;
    private int m_uninstallTimeoutSeconds = 60;
    private IServiceManager.ServiceManagerType m_serviceManager;
    private String m_baseName;
    private String m_memoryManager;
    private boolean m_requiresLicense;
    private String m_linuxKillMode;
    private int m_autoRestartMaxAttempts = 5;
    private int m_autoRestartLookbackWindowSeconds = 60;
    private int m_saveHeapdumpsCount = 3;
    private boolean m_deployMessageBusConfigurations;
    private StatusQueryDataType m_statusQuery;

    /** Builder used to construct a ServiceManifest */
    public static final class Builder
    {
        /**
         * baseName is the only required property. It must pass the same rules as a service base
         * name: 3 to 20 characters of lower-case letters, digits and '-'.
         */
        @JsonCreator
        public Builder(@JsonProperty("baseName") final String baseName)
        {
            ServiceIdentity.validateBaseName(baseName);
            m_target.m_baseName = baseName;
        }

        /**
         * Returns the target itself with no copy and no further checks. Repeated calls return the
         * same instance, and later with-calls change a manifest that was already returned.
         */
        public ServiceManifest build()
        {
            return m_target;
        }

        public Builder withActions(final ServiceActions value)
        {
            // A null value throws NullPointerException here, while the string setters throw
            // IllegalArgumentException.
            Preconditions.checkNotNull(value);
            m_target.m_actions = value;
            return this;
        }

        public Builder withAutoEnable(final boolean value)
        {
            m_target.m_isAutoEnable = value;
            return this;
        }

        public Builder withDescription(final String value)
        {
            // Null or empty text throws IllegalArgumentException with no message.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
            m_target.m_description = value;
            return this;
        }

        public Builder withDisplayName(final String value)
        {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
            m_target.m_displayName = value;
            return this;
        }

        public Builder withInstallTimeoutSeconds(final int value)
        {
            // Timeouts must be at least 1 second; zero and negative values are rejected.
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_installTimeoutSeconds = value;
            return this;
        }

        public Builder withUninstallTimeoutSeconds(final int value)
        {
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_uninstallTimeoutSeconds = value;
            return this;
        }

        public Builder withEnableTimeoutSeconds(final int value)
        {
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_enableTimeoutSeconds = value;
            return this;
        }

        public Builder withDisableTimeoutSeconds(final int value)
        {
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_disableTimeoutSeconds = value;
            return this;
        }

        public Builder withPackages(final List<Package> value)
        {
            Preconditions.checkNotNull(value);
            // Stores the caller's list as given, so the caller and the manifest share it.
            m_target.m_packages = value;
            return this;
        }

        public Builder withServiceManager(final IServiceManager.ServiceManagerType value)
        {
            Preconditions.checkNotNull(value);
            m_target.m_serviceManager = value;
            return this;
        }

        public Builder withMemoryManager(final String value)
        {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
            m_target.m_memoryManager = value;
            return this;
        }

        public Builder withRequiresLicense(final boolean value)
        {
            m_target.m_requiresLicense = value;
            return this;
        }

        public Builder withLinuxKillMode(final String value)
        {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
            m_target.m_linuxKillMode = value;
            return this;
        }

        public Builder withAutoRestartMaxAttempts(final int value)
        {
            // Each auto-restart and heap-dump count must also be at least 1.
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_autoRestartMaxAttempts = value;
            return this;
        }

        public Builder withAutoRestartLookbackWindowSeconds(final int value)
        {
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_autoRestartLookbackWindowSeconds = value;
            return this;
        }

        public Builder withSaveHeapdumpsCount(final int value)
        {
            Preconditions.checkArgument(value > 0, "Value should be positive. Actual is %d", value);
            m_target.m_saveHeapdumpsCount = value;
            return this;
        }

        public Builder withDeployMessageBusConfigurations(final boolean value)
        {
            m_target.m_deployMessageBusConfigurations = value;
            return this;
        }

        public Builder withStatusQuery(final StatusQueryDataType value)
        {
            // Unlike most setters this has no null check, so null clears the status query.
            m_target.m_statusQuery = value;
            return this;
        }

        /**
         * Each Builder creates its own manifest, so separate builders never share one.
         */
        private ServiceManifest m_target = new ServiceManifest();
    }
}
