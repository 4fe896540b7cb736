package com.elverel.service.discovery;

/**
 * Metadata built up by a {@link ServiceRegistry} and layered on top of {@link ServiceRegistrationInfo}
 * while registering and unregistering a service.
 */
public class ServiceRegistrationResult
{
	/**
	 * Pairs the info that was registered with the id that unregister(ServiceRegistrationId) later
	 * takes.
	 */
	private final ServiceRegistrationInfo m_serviceRegistrationInfo;
	private final ServiceRegistrationId m_serviceRegistrationId;

	public ServiceRegistrationResult(final ServiceRegistrationInfo serviceRegistrationInfo, final ServiceRegistrationId serviceRegistrationId)
	{
		m_serviceRegistrationInfo = serviceRegistrationInfo;
		m_serviceRegistrationId = serviceRegistrationId;
	}

	public ServiceRegistrationInfo getServiceRegistrationInfo()
	{
		return m_serviceRegistrationInfo;
	}

	public ServiceRegistrationId getServiceRegistrationId()
	{
		return m_serviceRegistrationId;
	}
}
