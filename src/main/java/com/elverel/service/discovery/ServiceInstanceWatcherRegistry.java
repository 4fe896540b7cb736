package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.IServiceInstanceWatcher;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of watchers that are notified about updates to service instances.
 */
final class ServiceInstanceWatcherRegistry
{
	// ========================================================
	// Static members
	// ========================================================
	private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceInstanceWatcherRegistry.class);

	/**
	 * Watchers grouped by service name. One watcher may register for several services, each with
	 * its own stale flag.
	 */
	private final Map<String, Map<IServiceInstanceWatcher, Holder>> m_watchers
				= new HashMap<>();

	public ServiceInstanceWatcherRegistry()
	{
	}

	public synchronized void register(IServiceInstanceWatcher watcher, String service)
	{
		Preconditions.checkArgument(watcher != null, "watcher is null");
		Preconditions.checkArgument(
				StringUtils.isNotBlank(service), "service is blank or null");

		Map<IServiceInstanceWatcher, Holder> forService = m_watchers.computeIfAbsent(service, k -> new HashMap<>());

		// Return if this service's instance watcher was already registered
		if (forService.containsKey(watcher))
		{
			return;
		}

		// Add the watcher and mark it as stale.
		forService.put(watcher, new Holder(watcher));
		S_LOGGER.info("registered {} for {}", watcher, service);
	}

	public synchronized void unregister(IServiceInstanceWatcher watcher, String service)
	{
		Preconditions.checkArgument(watcher != null, "watcher is null");
		Preconditions.checkArgument(
				StringUtils.isNotBlank(service), "service is blank or null");

		Map<IServiceInstanceWatcher, Holder> forService = m_watchers.get(service);
		if (forService == null)
		{
			return;
		}

		// Return if this service's instance watcher was never registered
		if (!forService.containsKey(watcher))
		{
			return;
		}

		forService.remove(watcher);

		// Avoid leaking a key if the map for this service is empty.
		if (forService.isEmpty())
		{
			// Dropping empty entries keeps the isEmpty shortcut in refresh accurate.
			m_watchers.remove(service);
		}

		S_LOGGER.info("unregistered {} for {}", watcher, service);		
	}

	/**
	 * Notifies the stale watchers of each registered service about its instances
	 * @param data service instances by service name
	 * @param forceUpdates which services to force updates on
	 */
	public synchronized void refresh(final ListMultimap<String, ServiceInstanceInfo> data, final Set<String> forceUpdates)
	{
		Preconditions.checkArgument(data != null, "data is null");

		// Don't do anything if there are no watchers
		if (m_watchers.isEmpty())
		{
			return;
		}

		S_LOGGER.trace("refresh; forceUpdates:{}", forceUpdates);

		// For each service, if this is a registered watcher, refresh it
		for (Map.Entry<String, Map<IServiceInstanceWatcher, Holder>> entry : new ArrayList<>(m_watchers.entrySet()))
		{
			final String service = entry.getKey();
			// A null set forces no service.
			final boolean forceUpdate = forceUpdates != null && forceUpdates.contains(service);
			// For a service with no instances this is an empty list, so the watcher is told there
			// are none.
			final List<ServiceInstanceInfo> instances = data.get(service);

			final Map<IServiceInstanceWatcher, Holder> forService = entry.getValue();

			for (Holder holder : new ArrayList<>(forService.values()))
			{
				if (forceUpdate)
				{
					holder.m_stale.set(true);
				}

				if (!holder.m_stale.get())
				{
					continue;
				}

				S_LOGGER.trace("refreshing {} for {}", holder.m_watcher, service);
				try
				{
					holder.m_watcher.onInstancesUpdate(service, instances);
					// Cleared only on success, so a watcher that throws is retried on the next
					// refresh.
					holder.m_stale.set(false);
				}
				catch (Exception ex)
				{
					// Caught per watcher so that the other watchers and services are still
					// refreshed.
					S_LOGGER.warn("refresh of {} for {} failed", holder.m_watcher, service, ex);
				}
			}
		}
	}

	/**
	 * A helper class to hold the status of each watcher.
	 */
	private static class Holder
	{
		final AtomicBoolean m_stale = new AtomicBoolean(true);
		final IServiceInstanceWatcher m_watcher;

		Holder(IServiceInstanceWatcher watcher)
		{
			m_watcher = watcher;
		}
	}
}
