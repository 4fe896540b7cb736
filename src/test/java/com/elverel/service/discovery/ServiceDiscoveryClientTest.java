/*
 * Two in-memory registries are wired into both a ServiceRegistryClient and a
 * ServiceDiscoveryClient. "search" is routed to its own registry and everything else to the
 * default one. Registrations go in through the registry client. The discovery client polls both
 * registries and hands each merged cluster view to a watcher that queues it. The test blocks on
 * that queue for each view: first with both services present, then, after "search" is
 * unregistered, with only "web".
 */
package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.IServiceClusterWatcher;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Registers through {@link ServiceRegistryClient} and watches through {@link ServiceDiscoveryClient}.
 */
class ServiceDiscoveryClientTest
{
	/** A registry that holds its registrations in memory, read again on every poll. */
	static final class InMemoryRegistry extends ServiceRegistry
	{
		/**
		 * Insertion order is kept, so doFetch reports instances in the order they were registered.
		 */
		private final Map<ServiceRegistrationId, ServiceRegistrationInfo> m_registrations = new LinkedHashMap<>();
		/**
		 * Each registry counts on its own and pre-increments. The first registration in a registry
		 * therefore gets id "1", which is why the search instance is "1" even though it is one of
		 * two registrations overall.
		 */
		private int m_nextId;

		@Override
		protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo info)
		{
			ServiceRegistrationId id = new ServiceRegistrationId(info.getService(), String.valueOf(++m_nextId));
			m_registrations.put(id, info);
			return new ServiceRegistrationResult(info, id);
		}

		@Override
		protected void doUnregister(ServiceRegistrationId id)
		{
			m_registrations.remove(id);
		}

		@Override
		protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
		{
			ListMultimap<ServiceInfo, ServiceInstanceInfo> data = ArrayListMultimap.create();
			// The service key comes from the registration id, and the instance id is the counter
			// value stored in it.
			m_registrations.forEach((id, info) -> data.put(new ServiceInfo(id.getService()),
				new ServiceInstanceInfo(id.getId(), info.getService(), info.getHost(), info.getPorts())));
			return data;
		}

		@Override
		public boolean shouldAlwaysFetch()
		{
			return true;
		}
	}

	@Test
	void registeredInstancesAndUnregistrationReachClusterWatcher() throws Exception
	{
		InMemoryRegistry defaultRegistry = new InMemoryRegistry();
		InMemoryRegistry searchRegistry = new InMemoryRegistry();
		ServiceRegistryClient registryClient = new ServiceRegistryClient();
		// A null service name registers the fallback registry, used for any service that has no
		// registry of its own.
		registryClient.register(defaultRegistry, null);
		registryClient.register(searchRegistry, "search");

		// "search" goes to its own registry, "web" to the default one
		ServiceRegistrationResult search = registryClient.register(new ServiceRegistrationInfo.Builder()
			.service("search").host("host-a").port(StandardPort.PRIMARY, 8080).build());
		registryClient.register(new ServiceRegistrationInfo.Builder()
			.service("web").host("host-b").port(StandardPort.PRIMARY, 80).build());

		// discovery reads "search" only from searchRegistry, so a wrong route would hide it
		ServiceDiscoveryClient discovery = new ServiceDiscoveryClient();
		discovery.register(defaultRegistry, null);
		discovery.register(searchRegistry, "search");
		BlockingQueue<ListMultimap<ServiceInfo, ServiceInstanceInfo>> updates = new LinkedBlockingQueue<>();
		// The cast picks the watcher overload of register. The queue's add method becomes the
		// callback that receives each cluster view.
		discovery.register((IServiceClusterWatcher) updates::add);
		discovery.setInitialDelay(0);
		discovery.setDelay(10);
		discovery.start();
		try
		{
			// poll waits up to five seconds for the first view the watcher receives.
			ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster = updates.poll(5, TimeUnit.SECONDS);
			assertEquals(Set.of(new ServiceInfo("search"), new ServiceInfo("web")), cluster.keySet());
			assertEquals(List.of(new ServiceInstanceInfo("1", "search", "host-a", Map.of("primary", 8080))),
				cluster.get(new ServiceInfo("search")));
			// findHosts collects hosts across both registries: host-a from the search registry and
			// host-b from the default one.
			assertEquals(Set.of("host-a", "host-b"), discovery.findHosts());

			registryClient.unregister(search.getServiceRegistrationId());

			cluster = updates.poll(5, TimeUnit.SECONDS);
			assertEquals(Set.of(new ServiceInfo("web")), cluster.keySet());
			// A service with no instances gives an empty list, not null.
			assertEquals(List.of(), discovery.findInstances("search"));
		}
		finally
		{
			discovery.stop();
		}
	}
}
