/*
 * Wraps one name string and hands compareTo, equals, hashCode and toString to it, so two
 * ServiceInfo objects with the same name are interchangeable as keys, as in the cluster multimap.
 */
package com.tableau.service.discovery;

/**
 * A service, known by its name; ordered and equal by name.
 */
public final class ServiceInfo implements Comparable<ServiceInfo>
{
	private final String m_name;

	public ServiceInfo(final String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public int compareTo(final ServiceInfo other)
	{
		return m_name.compareTo(other.m_name);
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof ServiceInfo && m_name.equals(((ServiceInfo) other).m_name);
	}

	@Override
	public int hashCode()
	{
		return m_name.hashCode();
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
