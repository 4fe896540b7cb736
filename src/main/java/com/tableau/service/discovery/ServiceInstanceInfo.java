/*
 * Adds a registry id to the service, host and ports of ServiceSharedInfo. Equality and hash also
 * cover the id, and toString puts it first, as in id:service@host{primary=80}.
 */
package com.tableau.service.discovery;

import java.util.Map;
import java.util.Objects;

/**
 * A discovered instance of a service, with the id its registry gave it.
 */
public class ServiceInstanceInfo extends ServiceSharedInfo
{
	private final String m_id;

	public ServiceInstanceInfo(final String id, final String service, final String host, final Map<String, Integer> ports)
	{
		super(service, host, ports);
		m_id = id;
	}

	public String getId()
	{
		return m_id;
	}

	@Override
	public boolean equals(final Object other)
	{
		// The cast only runs after super.equals has matched the exact class.
		return super.equals(other) && Objects.equals(m_id, ((ServiceInstanceInfo) other).m_id);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_id);
	}

	@Override
	public String toString()
	{
		return m_id + ":" + super.toString();
	}
}
