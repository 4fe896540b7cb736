package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to manage the cached registry data from multiple service registries.
 */
final class ServiceInfoCache
{
	// ========================================================
	// Static members
	// ========================================================
	private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceInfoCache.class);
	
	// Map each registry to the callback object registered with it.
	private final Map<ServiceRegistry, ServiceRegistryCallback> m_serviceRegistryCallbacks
								= new HashMap<ServiceRegistry, ServiceRegistryCallback>();

	// Registry mapping updates queued by the fetch callbacks; they are applied on the next fetch.
	private final Queue<RegistryMappings> m_mappingsToUpdate = new LinkedList<RegistryMappings>();
	
	// Map service name to registry.
	private final Map<String, ServiceRegistry> m_specificRegistries = new HashMap<String, ServiceRegistry>();

	private final AtomicReference<ServiceRegistry> m_defaultRegistry = new AtomicReference<ServiceRegistry>();
	
	/**
	 * Holds an immutable snapshot that is replaced on each merge. Because a merge starts out
	 * pending, it is set by the first fetch.
	 */
	private final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_merged
										= new AtomicReference< ListMultimap<ServiceInfo, ServiceInstanceInfo> >();

	/**
	 * Starts true so that the first fetch always builds a snapshot.
	 */
	private final AtomicBoolean m_mergeIsPending = new AtomicBoolean(true);

	public ServiceInfoCache()
	{
	}

	public synchronized void register(ServiceRegistry registry, String desiredServiceName)
	{
		// NULL means all registries to support the default registry.
		if (desiredServiceName == null)
		{
			registerDefaultServiceRegistry(registry);
		}
		else
		{
			unsafeRegisterAll(registry, new HashSet<String>(Arrays.asList(desiredServiceName)));
		}
	}

	public synchronized void registerAll(ServiceRegistry registry, Set<String> services)
	{
		// NULL means all registries to support the default registry.
		if (services == null)
		{
			registerDefaultServiceRegistry(registry);
		}
		else
		{
			unsafeRegisterAll(registry, services);
		}
	}

	/**
	 * Does no locking; it is reached only from synchronized methods.
	 */
	private void unsafeRegisterAll(ServiceRegistry registry, Set<String> services)
	{
		// Sanity checks.
		Preconditions.checkArgument(registry != null, "registry cannot be null");
		Preconditions.checkArgument(services != null, "services cannot be null");

		// Verify that the service is not already registered (or partially registered) to another registry.
		for (String service : services)
		{
			Preconditions.checkArgument(service == null
					|| StringUtils.isNotBlank(service), "service is blank");
			
			// Every name is checked before any state changes, so a rejected set leaves the
			// mappings untouched.
			Preconditions.checkArgument(
					!m_specificRegistries.containsKey(service)
					|| m_specificRegistries.get(service) == registry, "service already registered");
		}

		boolean registrationChanged = false;
		// Check if we have a record for the given registry.  If not, add.
		ServiceRegistryCallback callback = getOrAddRegistryCallback(registry);

		// Add the service<->registry mapping.
		for (String service : services)
		{
			// put returns the previous registry. Mapping a service again to the same registry
			// changes nothing and does not trigger a merge.
			if (m_specificRegistries.put(service, registry) != registry)
			{
				registrationChanged = true;

				// Add the assoicated service name.
				callback.m_serviceNames.add(service);
				S_LOGGER.info("registered {} as registry for {}", registry, service);
			}
		}

		if (registrationChanged)
		{
			m_mergeIsPending.set(true);
		}
	}

	/***
	 * Register the given registry as the default for any unspecific services.
	 */
	private void registerDefaultServiceRegistry(ServiceRegistry registry)
	{
		// Sanity checks.
		Preconditions.checkArgument(registry != null, "registry is null");

		// Only one default registry at a time. Registering the same one again is a no-op.
		Preconditions.checkArgument(
				m_defaultRegistry.get() == null
				|| m_defaultRegistry.get() == registry, "default registry already registered");

		// Check if we have a record for the given registry.  If not, add.
		getOrAddRegistryCallback(registry);

		if (m_defaultRegistry.get() != registry)
		{
			m_defaultRegistry.set(registry);
			S_LOGGER.info("registered {} as default registry", registry);
						
			m_mergeIsPending.set(true);
		}
	}

	private ServiceRegistryCallback getOrAddRegistryCallback(ServiceRegistry registry)
	{
		ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);
		if (callback == null)
		{
			callback = new ServiceRegistryCallback(registry);
			m_serviceRegistryCallbacks.put(registry, callback);
		}
		return callback;
	}

	/***
	 * Called during a fetch to update the mapping between registries and services.
	 */
	void unsafeUpdateRegistryServiceNamesMappings(ServiceRegistry registry, Set<String> services)
	{			
		// The default registry, and registries that do not ask for the check, keep their mappings
		// as they are.
		if (registry == m_defaultRegistry.get() || !registry.shouldCheckServiceMappingsUpdate())
		{
			return;
		}

		ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);

		// We might get here if the registry was unregistered but the data is already queued for processing.
		if (callback == null && services.size() == 0)
		{
			S_LOGGER.trace("Ignoring update of unregistered registry {}, without services", registry);
			return;
		}

		// We might get here if the registry was unregistered and then reregistered and the data is queued
		// for processing.  In that case, we just initialize the registry and the services.
		if (callback == null)
		{
			unsafeRegisterAll(registry, services);
			return;
		}
		List<String> servicesRemoved = new ArrayList<String>(); 

		// Remove any services that are no longer registered.
		for (String service : callback.m_serviceNames)
		{
			// Names that are no longer being registered with this registry.
			if (!services.contains(service))
			{
				// Remove the <service, registry> mapping;
				m_specificRegistries.remove(service);
				servicesRemoved.add(service);
			}
		}
		// Keep only the names that are still registered with this registry.
		callback.m_serviceNames.retainAll(services);
		
		if (servicesRemoved.size() > 0) 
		{
			S_LOGGER.info("unregistered {} as registry for {}", registry, String.join(", ", servicesRemoved));			
		}

		List<String> servicesAdded = new ArrayList<String>();
		
		// Add new services to registry mapping.  The registry has the same name.
		for (String service : services)
		{
			// A name that is mapped to another registry stays with it.
			if (!callback.m_serviceNames.contains(service) && m_specificRegistries.getOrDefault(service, registry) == registry)
			{
				m_specificRegistries.put(service, registry);
				servicesAdded.add(service);
			}
		}
		callback.m_serviceNames.addAll(servicesAdded);
		
        if (servicesAdded.size() > 0) 
        {
            S_LOGGER.info("registered {} as registry for {}", registry, String.join(", ", servicesAdded));            
        }
        
		// The registry is not used anymore.  Filter it out!
		if (m_defaultRegistry.get() != registry && callback.m_serviceNames.isEmpty())
		{
			m_serviceRegistryCallbacks.remove(registry);
			callback.close();
		}
	}

	/**
	 * Unregister the registry associated with the given instance.
	 * The registry will be unregistered only if the given service is currently
	 * registered with the registry.
	 */
	public synchronized void unregister(ServiceRegistry registry, String desiredServiceName)
	{
		// Sanity check 
		Preconditions.checkArgument(registry != null, "registry is null");
		Preconditions.checkArgument(
				desiredServiceName == null
				|| StringUtils.isNotBlank(desiredServiceName), "service is blank");
		
		ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);

		if (desiredServiceName == null)
		{
			// Make sure we actually have this registry registered.
			if (m_defaultRegistry.get() != registry)
			{
				return;
			}
			m_defaultRegistry.set(null);
			S_LOGGER.info("unregistered {} as default registry", registry);
		}
		else
		{
			// If no registry is found for the given service, or the registered registry is different
			// than the one given, just ignore this call.
			if (m_specificRegistries.get(desiredServiceName) != registry)
			{
				return;
			}
			// Remove the <service, registry> mapping.
			m_specificRegistries.remove(desiredServiceName);
			callback.m_serviceNames.remove(desiredServiceName);
			S_LOGGER.info("unregistered {} as registry for {}", registry, desiredServiceName);
		}

		// The registry is not used anymore.  Clear out it's associated data.
		if (m_defaultRegistry.get() != registry && callback.m_serviceNames.isEmpty())
		{
			m_serviceRegistryCallbacks.remove(registry);
			callback.close();
			// Drop the mapping updates it queued, so that the next fetch does not register it again.
			m_mappingsToUpdate.removeIf(mappings -> mappings.getRegistry() == registry);
		}
		// Also flagged when only the default is removed, so its data leaves the next snapshot.
		m_mergeIsPending.set(true);
	}

	/**
	 * Fetches from the registries, applies queued mapping updates and returns the merged data.
	 * @param forceUpdate fetch from every registry, even those that would otherwise be skipped
	 */
	public synchronized ListMultimap<ServiceInfo, ServiceInstanceInfo> fetch(final boolean forceUpdate)
	{
		S_LOGGER.trace("fetch; forceUpdate:{}", forceUpdate);

		// Order matters. The fetch lets callbacks queue mapping changes, and those are applied
		// before the merge so this snapshot reflects them.
		fetchDataFromRegistries(forceUpdate);
		updateRegistryMappings();

		return mergeCachedData();
	}
	
	/**
	 * Retrieve information from each registry
	 * @param forceUpdate force details from the underlying service registries
	 */
	private void fetchDataFromRegistries(final boolean forceUpdate)
	{
		for (ServiceRegistryCallback svcRegistryCallback : m_serviceRegistryCallbacks.values())
		{
			// Forced fetches ignore the stale flag and also reach registries that no service uses.
			if (!forceUpdate && svcRegistryCallback.shouldSkipFetch())
			{
				continue;
			}

			// For polling based registries, the (stale==true) means we didn't update it for some period.
			svcRegistryCallback.m_stale.set(true);
			S_LOGGER.debug("data from {} is stale, refreshing from registry", svcRegistryCallback.m_registry);

			try
			{
				svcRegistryCallback.m_registry.fetch();
			}
			catch (Exception e)
			{
				// The exception is logged and swallowed so the remaining registries are still
				// fetched. The registry keeps its previous cached data.
				S_LOGGER.warn("fetch from {} failed", svcRegistryCallback.m_registry, e);
			}
		}
	}
	
	private void updateRegistryMappings()
	{
		// Drains everything queued so far, oldest first.
		while (!m_mappingsToUpdate.isEmpty())
		{
			RegistryMappings registryMappings = m_mappingsToUpdate.poll();
			unsafeUpdateRegistryServiceNamesMappings(registryMappings.getRegistry(), registryMappings.getServices());
		}
	}
	
	/**
	 * Merges data from all registries only if data has changed since last merge.
	 * Data changes as it's fetched from each registry
	 */
	private ListMultimap<ServiceInfo, ServiceInstanceInfo> mergeCachedData()
	{
		// If anything changed, merge the registry information.
		if (m_mergeIsPending.get())
		{
			S_LOGGER.debug("merging cached data...");

			// Build the merged data in a local map.
			ListMultimap<ServiceInfo, ServiceInstanceInfo> merged = ArrayListMultimap.create();

			//  For the default registry, just copy everything from it.
			if (m_defaultRegistry.get() != null)
			{
				// The default registry's data goes in first, so that specific registries can
				// replace entries for the services they own.
				ServiceRegistryCallback defaultSvcRegCallback = m_serviceRegistryCallbacks.get(m_defaultRegistry.get());
				merged.putAll(defaultSvcRegCallback.m_cache.get());
			}

			// We have changes (new services, removed services, updated services, etc...).
			// We need to recreate the merged map.
			for (Map.Entry<ServiceRegistry, ServiceRegistryCallback> entry : m_serviceRegistryCallbacks.entrySet())
			{
				ServiceRegistryCallback callback = entry.getValue();

				// We take the info only from the registry that is registered for the service, otherwise, 
				// it's just a coincidence that the services ids are the same...
				if (callback.isDefaultRegistry())
				{
					continue;
				}

				// Remove all entries that,must be overwritten by other (non-default) registries.
				for (String serviceName : callback.m_serviceNames)
				{
					// Owned services are removed even if this registry has no data for them. An
					// owned service with no instances disappears; it does not fall back to the
					// default's data.
					merged.removeAll(new ServiceInfo(serviceName));
				}
			
				ListMultimap<ServiceInfo, ServiceInstanceInfo> registryData = callback.m_cache.get();
				for (ServiceInfo service : registryData.keySet())
				{
					// We take the info only from the registry that is registered for the service!
					if (!callback.m_serviceNames.contains(service.getName()))
					{
						continue;
					}
					// Entries for services this registry does not own are ignored, even when a
					// registry reports them.
					merged.putAll(service, registryData.get(service));
				}
			}

			// Publish an immutable copy of the merged map.
			m_merged.set(ImmutableListMultimap.copyOf(merged));
			m_mergeIsPending.compareAndSet(true, false);
		}
		return m_merged.get();
	}

	/**
	 * A class to hold which service a registry handles.
	 */
	private class RegistryMappings
	{
		ServiceRegistry m_registry;
		Set<String> m_services;

		RegistryMappings(ServiceRegistry registry, Set<String> services)
		{
			m_registry = registry;
			m_services = services;
		}
		ServiceRegistry getRegistry()
		{
			return m_registry;
		}
		Set<String> getServices()
		{
			return m_services;
		}
	}

	/**
	 * One per registry. Holds the registry's last data, the service names it owns and whether a
	 * new fetch is needed.
	 */
	private class ServiceRegistryCallback implements ServiceRegistry.ICallback
	{
		final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_cache
					= new AtomicReference< ListMultimap<ServiceInfo, ServiceInstanceInfo> >();

		final Set<String> m_serviceNames = new HashSet<>();

		final AtomicBoolean m_stale = new AtomicBoolean(true);
		final ServiceRegistry m_registry;
		
		ServiceRegistryCallback(ServiceRegistry registry)
		{
			// Starts empty, so a merge before the first onFetch finds no data rather than null.
			m_cache.set(ArrayListMultimap.<ServiceInfo, ServiceInstanceInfo>create());
			m_registry = registry;
			m_registry.register(this); 
		}
		
		/**
		 * If true, don't call fetch on the registry: its latest fetched data is still valid,
		 * or the registry is used by no service and is not the default registry.
		 */
		private boolean shouldSkipFetch()
		{
			// Skips registries whose last data is still valid, and non-default registries that own
			// no services.
			return !m_stale.get() 
				|| (!isRegistryUsedByAnyService() && !isDefaultRegistry());
		}
		
		private boolean isRegistryUsedByAnyService()
		{
			return m_serviceNames.size() > 0;
		}
		
		private boolean isDefaultRegistry()
		{
			return m_registry == m_defaultRegistry.get();
		}

		@Override
		public void onFetch(ListMultimap<ServiceInfo, ServiceInstanceInfo> newData)
		{
			S_LOGGER.trace("onFetch from {}", m_registry);
			
			// Registries that own no services publish no update metric.
			if(isRegistryUsedByAnyService())
			{		
				if (newData.isEmpty())
				{
					m_registry.publishServiceRegistryUpdateMetric(false, "onFetch got no information.");
				}
				else
				{
					m_registry.publishServiceRegistryUpdateMetric(true, null);
				}
				
			}

			// Compare between new and current data and only update if changed.
			final ListMultimap<ServiceInfo, ServiceInstanceInfo> current = m_cache.get();
			
			// Skip ServiceInfo objects that are null
			final ListMultimap<ServiceInfo, ServiceInstanceInfo> updated = Multimaps.filterKeys(newData, input -> input != null);
			
			// Unchanged data triggers neither a merge nor a mapping check.
			if (!Objects.equals(current, updated))
			{
				S_LOGGER.debug("data from {} has changed", m_registry);
				m_cache.set(ImmutableListMultimap.copyOf(updated));
				
				// See if registry mapping needs to be updated.
				// If the registry is the default registry, no need to update the mappings (default registry just has to be registered).
				// The registry may provide names of registered services.  The registry may request to check whether
				// it needs to update the mapping with the cache.
				// Do not modify the registries map from the callback; queue the update for the next fetch instead.
				Set<String> newServiceNames = m_registry.getServiceNames();

				// The two containsAll checks compare the sets in both directions. An update is
				// queued only when the owned names differ from the reported ones.
				if (m_registry != m_defaultRegistry.get()
						&& m_registry.shouldCheckServiceMappingsUpdate()
						&& (!m_serviceNames.containsAll(newServiceNames)
							|| !newServiceNames.containsAll(m_serviceNames)))
				{
					m_mappingsToUpdate.add(new RegistryMappings(m_registry, newServiceNames));
				}
				m_mergeIsPending.set(true);
			}

			// Registries that are not always fetched are no longer stale once they delivered data.
			if (!m_registry.shouldAlwaysFetch())
			{
				m_stale.compareAndSet(true, false);
			}
		}

		void close()
		{
			m_registry.unregister(this);
		}
	}
}
