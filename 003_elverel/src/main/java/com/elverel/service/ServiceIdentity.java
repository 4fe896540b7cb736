package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;

import java.nio.file.Paths;

/**
 * Service identity, encapsulates common service properties.
 */
public final class ServiceIdentity implements Comparable<ServiceIdentity>
{
    /**
     * Service version.
     */
    private final String m_version;

    /**
     * Service instance identity.
     */
    private final ServiceInstance m_instance;

    /**
     * Creates instance of service identity.
     *
     * @param instance service instance - includes both base name and
     * instance ID.
     * @param version version string.
     */
    public ServiceIdentity(ServiceInstance instance, String version)
    {
        Preconditions.checkNotNull(instance, "Service instance cannot be null.");
        ServiceValidators.validateVersionString(version);
        m_instance = instance;
        m_version = version;
    }

    /**
     * Creates instance of service identity with specified name, version, and instance
     * ID.
     *
     * @param baseName base name of service.
     * @param version version string.
     * @param instanceId service instance ID.
     */
    public ServiceIdentity(String baseName, String version, int instanceId)
    {
        this(new ServiceInstance(baseName, instanceId), version);
    }

    /**
     * Returns service identity for the specified directory name. Determines service base
     * name and instance ID from directory name, making sure it adheres to supported
     * conventions. Directory names such as "bfs_1.123.4.5" are created by
     * {@link #getDirectoryName()}.
     *
     * @param directoryName service instance directory name. It can be just the directory
     * name or the fully-qualified path to it.
     * @return service identity for the directory.
     * @throws IllegalArgumentException if specified name is null or empty, doesn't follow
     * acceptable conventions for service directories, has invalid version string, base
     * name, or instance ID.
     */
    @JsonCreator
    public static ServiceIdentity valueOf(String directoryName)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryName),
                "Directory name should not be null or empty.");
        directoryName = Paths.get(directoryName).getFileName().toString();

        // The first '.' separates the instance name from the version, which may contain dots
        int periodPos = directoryName.indexOf(".");
        Preconditions.checkArgument(periodPos >= 0,
                "Directory name '%s' does not contain version string separator '.'.",
                directoryName);

        String instanceName = directoryName.substring(0, periodPos);
        String version = directoryName.substring(periodPos + 1);

        ServiceInstance instance = ServiceInstance.parseName(instanceName);

        return new ServiceIdentity(instance, version);
    }

    /**
     * Returns true if the service identity is valid. Returns true if call to 
     * {@link #valueOf(String)} would not throw an exception. False otherwise.
     * @param serviceIdentity service identity string.
     * @return true if the service identity is valid. Returns true if call to 
     * {@link #valueOf(String)} would not throw an exception. False otherwise.
     */
    public static boolean isServiceIdentity(String serviceIdentity)
    {
        try
        {
            ServiceIdentity.valueOf(serviceIdentity);
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    @Override
    public String toString()
    {
        return getDirectoryName();
    }

    /**
     * @return directory name: &lt;instance name&gt;.&lt;version&gt;.
     */
    public String getDirectoryName()
    {
        return getInstance().getName() + "." + getVersion();
    }
    
    /**
     * @return name of instance: &lt;base name&gt;_&lt;instance ID&gt;.
     */
    public String getInstanceName()
    {
        return getInstance().getName();
    }

    /**
     * @return base name without appended instance ID.
     */
    public String getBaseName()
    {
        return getInstance().getBaseName();
    }

    /**
     * @return instance ID (non-negative number).
     */
    public int getInstanceId()
    {
        return getInstance().getInstanceId();
    }

    public ServiceInstance getInstance()
    {
        return m_instance;
    }

    public String getVersion()
    {
        return m_version;
    }

    /**
     * Returns directory name for a service with specified base name, instance ID, and
     * version. For instance, getDirectoryName("bfs", 1, "123.4.5") will return
     * "bfs_1.123.4.5".
     *
     * @param baseServiceName name, it should match
     * {@link ServiceValidators#validateBaseServiceName(java.lang.String)}.
     * @param instanceId instanceId, it should match
     * {@link ServiceValidators#validateInstanceId(int)}.
     * @return service directory name.
     * @throws IllegalArgumentException if baseServiceName, instanceId or version violate
     * constraints.
     */
    public static String getDirectoryName(String baseServiceName, int instanceId, String version)
    {
        ServiceValidators.validateVersionString(version);
        return new ServiceIdentity(baseServiceName, version, instanceId).getDirectoryName();
    }

    /**
     * Checks if service identities have the same instance base name and instance ID, but
     * different versions.
     * @param other identity to compare version with.
     * @return true if other service identity has the same base name and instance ID, but
     * a different version.
     */
    public boolean isDifferentVersionOfSameInstance(ServiceIdentity other)
    {
        return getInstance().equals(other.getInstance()) && !getVersion().equals(other.getVersion());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj.getClass() != getClass())
        {
            return false;
        }
        ServiceIdentity identity = (ServiceIdentity) obj;
        return Objects.equal(getInstance(), identity.getInstance())
                && Objects.equal(getVersion(), identity.getVersion());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getInstance(), getVersion());
    }

    @Override
    public int compareTo(ServiceIdentity o)
    {
        return ComparisonChain.start()
                .compare(getInstance(), o.getInstance())
                .compare(getVersion(), o.getVersion())
                .result();
    }
}
