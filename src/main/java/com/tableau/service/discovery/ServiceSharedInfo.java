package com.tableau.service.discovery;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a service registration and a discovered service instance share: the service, its host and its ports by type.
 */
public class ServiceSharedInfo
{
	private final String m_service;
	private final String m_host;
	private final Map<String, Integer> m_ports;

	public ServiceSharedInfo(final String service, final String host, final Map<String, Integer> ports)
	{
		m_service = service;
		m_host = host;
		// Later changes to the caller's map do not show here. A null map throws
		// NullPointerException.
		m_ports = Collections.unmodifiableMap(new HashMap<>(ports));
	}

	public String getService()
	{
		return m_service;
	}

	public String getHost()
	{
		return m_host;
	}

	public Map<String, Integer> getPorts()
	{
		return m_ports;
	}

	/**
	 * The port types are derived from ports, so they are left out of JSON.
	 */
	@JsonIgnore
	public Set<String> getPortTypes()
	{
		return m_ports.keySet();
	}

	public Integer getPort(final String type)
	{
		return m_ports.get(type);
	}

	/**
	 * @return true if both name the same service on the same host with the same ports
	 */
	public static boolean equivalent(final ServiceSharedInfo lhs, final ServiceSharedInfo rhs)
	{
		// The ports map is never null here, since the constructor copies it.
		return Objects.equals(lhs.m_service, rhs.m_service)
			&& Objects.equals(lhs.m_host, rhs.m_host)
			&& lhs.m_ports.equals(rhs.m_ports);
	}

	/**
	 * @return true if both name the same service on the same host with the same status port
	 */
	public static boolean equivalentViaServiceHostAndStatusPort(final ServiceSharedInfo lhs, final ServiceSharedInfo rhs)
	{
		// Only the status port is compared, so other ports may differ. Two infos without a status
		// port match.
		String status = StandardPort.STATUS.toString();
		return Objects.equals(lhs.m_service, rhs.m_service)
			&& Objects.equals(lhs.m_host, rhs.m_host)
			&& Objects.equals(lhs.getPort(status), rhs.getPort(status));
	}

	@Override
	public boolean equals(final Object other)
	{
		// The exact class check keeps a ServiceSharedInfo from ever equalling a
		// ServiceInstanceInfo, which keeps equals symmetric.
		return other != null && other.getClass() == getClass() && equivalent(this, (ServiceSharedInfo) other);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_service, m_host, m_ports);
	}

	@Override
	public String toString()
	{
		// For example: "sample@host1{primary=8080}".
		return m_service + "@" + m_host + m_ports;
	}
}
