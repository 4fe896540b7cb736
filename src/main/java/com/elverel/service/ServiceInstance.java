package com.elverel.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;

import java.util.Locale;

/**
 * Specific service instance. Holds base name and instance ID. Full instance name is in
 * format &lt;base name&gt;_&lt;instance ID&gt;.
 */
public class ServiceInstance implements Comparable<ServiceInstance>
{
    /**
     * Basic name of service, without ID.
     */
    protected final String m_baseName;

    /**
     * Service instance ID, a value between 0 and 99 (inclusive).
     */
    protected final int m_instanceId;

    /**
     * Creates instance of service instanceID.
     *
     * @param baseName base name of a service.
     * @param instanceId instance ID of service.
     */
    public ServiceInstance(String baseName, int instanceId)
    {
        // Validation runs before any field is set, so an instance with a bad name or ID never
        // exists. The base name can never contain '_', which lets parseName split on the first
        // underscore.
        ServiceValidators.validateBaseServiceName(baseName);
        ServiceValidators.validateInstanceId(instanceId);
        m_instanceId = instanceId;
        m_baseName = baseName;
    }

    /**
     * Returns full service instance name from its components.
     * 
     * @param baseServiceName base name of service.
     * @param instanceId instance ID.
     * @return string with format "baseServiceName_instanceId" that can be parsed by
     * {@link #parseName(java.lang.String)}.
     */
    public static String getName(String baseServiceName, int instanceId)
    {
        // A temporary instance is built so that getName and parseName apply the same validation.
        // Invalid input throws IllegalArgumentException.
        return new ServiceInstance(baseServiceName, instanceId).getName();
    }

    /**
     * Parses service name and returns the corresponding service instance. Performs name
     * validation, and instance ID extraction. Throws exception if service name is not
     * well formed.
     *
     * @param instanceName service instance name.
     * @return service instance corresponding the instance name.
     * @throws IllegalArgumentException if name is null, empty or does not properly
     * represent a well formed service name.
     */
    public static ServiceInstance parseName(String instanceName)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(instanceName),
                "Service instance name cannot be null or empty.");

        // The first '_' is the separator because a valid base name has no underscore. For example,
        // "bfs_7" gives "bfs" and 7.
        int underscorePos = instanceName.indexOf("_");
        Preconditions.checkArgument(underscorePos >= 0,
                "Service name '%s' does not contain environment ID string separator '_'.", instanceName);

        String baseName = instanceName.substring(0, underscorePos);
        String instanceIdString = instanceName.substring(underscorePos + 1);

        int instanceId;
        try
        {
            // parseInt accepts a sign and leading zeros. "bfs_07" parses to 7, and getName then
            // returns "bfs_7", so the text does not always round-trip. "bfs_-1" parses, then fails
            // the ID range check.
            instanceId = Integer.parseInt(instanceIdString);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH, "environment ID '%s' is not a number", instanceIdString));
        }

        // The constructor validates both parts here. "_5" fails on its empty base name, and
        // "bfs_100" fails the 0..99 range.
        return new ServiceInstance(baseName, instanceId);
    }

    /**
     * Returns service instance name.
     *
     * @return service instance name in the format &lt;base name&gt;_&lt;instance ID&gt; that can be
     * parsed by {@link #parseName(java.lang.String)}.
     */
    public String getName()
    {
        return m_baseName + "_" + m_instanceId;
    }

    /**
     * Returns base name without appended instance ID.
     *
     * @return base name.
     */
    public String getBaseName()
    {
        return m_baseName;
    }
    
    /**
     * @return instance ID (non-negative integer).
     */
    public int getInstanceId()
    {
        return m_instanceId;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a ServiceInstance.
        if (obj.getClass() != getClass())
        {
            return false;
        }

        ServiceInstance identity = (ServiceInstance) obj;
        return Objects.equal(getBaseName(), identity.getBaseName())
                && Objects.equal(getInstanceId(), identity.getInstanceId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getBaseName(), getInstanceId());
    }

    @Override
    public int compareTo(ServiceInstance o)
    {
        // This orders by base name, then by numeric ID, so "bfs_9" sorts before "bfs_10". Plain
        // string order of the names would put them the other way round.
        return ComparisonChain.start()
                .compare(getBaseName(), o.getBaseName())
                .compare(getInstanceId(), o.getInstanceId())
                .result();
    }
}
