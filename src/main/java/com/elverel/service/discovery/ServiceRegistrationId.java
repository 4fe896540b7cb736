/*
 * Value object pairing a service name with a registration id; equals and hashCode use both fields
 * and tolerate nulls, so instances work as map and set keys.
 */
package com.elverel.service.discovery;

import java.util.Objects;

/**
 * Identifies one registration of a service, as given out by the {@link ServiceRegistry} that holds it.
 */
public final class ServiceRegistrationId
{
	private final String m_service;
	private final String m_id;

	public ServiceRegistrationId(final String service, final String id)
	{
		m_service = service;
		m_id = id;
	}

	public String getService()
	{
		return m_service;
	}

	public String getId()
	{
		return m_id;
	}

	@Override
	public boolean equals(final Object other)
	{
		if (!(other instanceof ServiceRegistrationId))
		{
			return false;
		}
		ServiceRegistrationId that = (ServiceRegistrationId) other;
		return Objects.equals(m_service, that.m_service) && Objects.equals(m_id, that.m_id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_service, m_id);
	}

	@Override
	public String toString()
	{
		// Renders as service/id, for example orders/7; a null part prints as the word null.
		return m_service + "/" + m_id;
	}
}
