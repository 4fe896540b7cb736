package com.elverel.service.discovery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.newrelic.api.agent.Agent;
import com.newrelic.api.agent.NewRelic;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runtime-configured service for finding service instance info via a name
 */
public abstract class ServiceRegistry
{
	/**
	 *  Name of the custom event recorded in New Relic and in the metrics log for each registry update.
	 */
	private static final String REGISTRY_UPDATE_METRIC_NAME = "serviceRegisters";

	// A set of callback objects that are registered with this registry.
	private final Set<ICallback> m_callbacks = new HashSet<ICallback>();

	// The log service
	private final Logger m_logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Metrics events go to this fixed-name logger, one JSON line each, apart from the per-class
	 * logger.
	 */
	private final Logger m_metrics = LoggerFactory.getLogger("odp.metrics.servicediscovery.registry");
	private final ObjectMapper m_mapper = new ObjectMapper();

	private Agent m_agent;

	protected ServiceRegistry(Agent agent)
	{
		m_agent = agent;
	}

	protected ServiceRegistry()
	{
		// Uses the global New Relic agent; the other constructor takes one supplied by the caller.
		m_agent = NewRelic.getAgent();
	}

	// ----------------------------
	// Pure virtual functions
	// ----------------------------
	protected abstract ServiceRegistrationResult doRegister(ServiceRegistrationInfo serviceRegistrationInfo);
	protected abstract void doUnregister(ServiceRegistrationId serviceRegistrationId);
	protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

	/**
	 * @return A set of services that should be resolved with this registry.
	 *         The services set should be managed externally (eg. by the [ServiceInfoCache])
	 *         and is validated with the cached [ServiceInstanceInfo]s after each fetch.
	 *         By default an empty set is returned.
	 */
	protected Set<String> getServiceNames()
	{
		// Returns a new set on each call, so callers may change it.
		return new HashSet<String>();
	}

	// -----------------------------------
	// End of pure virtual groups
	// ------------------------------------

	public synchronized void register(ICallback callback)
	{
		Preconditions.checkArgument(callback != null, "callback is null");

		// Set semantics make a repeated register a no-op. Callbacks need stable equals and
		// hashCode while registered.
		if (m_callbacks.add(callback))
		{
			this.getLogger().info("registered {}", callback);
		}
	}

	public synchronized void unregister(ICallback callback)
	{
		Preconditions.checkArgument(callback != null, "callback is null");

		if (m_callbacks.remove(callback))
		{
			this.getLogger().info("unregistered {}", callback);
		}
	}

	/**
	 * Register IP and port of Service - make the service discoverable
	 * @param serviceRegistrationInfo
	 */
	public synchronized ServiceRegistrationResult register(final ServiceRegistrationInfo serviceRegistrationInfo)
	{
		Preconditions.checkNotNull(serviceRegistrationInfo, "Registration info cannot be null.");

		return doRegister(serviceRegistrationInfo);
	}

	/**
	 * Unregister IP and port of Service - remove the discoverability of this service
	 * @param registrationId
	 */
	public synchronized void unregister(final ServiceRegistrationId registrationId)
	{
		Preconditions.checkNotNull(registrationId, "Registration Id cannot be null.");

		doUnregister(registrationId);
	}

	/**
	 * Refresh cached data for ALL services for this registry and
	 * invokd onFetch callback to notify callers that fetched data is available
	 */
	public synchronized void fetch()
	{
		// Fetch the data and notify the registered callbacks.
		ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap;

		try
		{
			serviceRegistryMap = doFetch();
			// A null result is treated as no services, so callbacks still run with an empty map.
			if (serviceRegistryMap == null)
				serviceRegistryMap = ArrayListMultimap.create();
		}
		catch (Exception ex)
		{
			final String errorMessage = String.format("registry: %s failed threw exception while fetching service registry information. Exception ex: %s",  getClass().getName(), ex.getMessage());
			this.getLogger().error(errorMessage);
			// On failure the metric is published and the exception rethrown, so no callback runs.
			publishServiceRegistryUpdateMetric(false, ex.getMessage());
			// This compiles without a throws clause because doFetch declares no checked
			// exceptions, so only unchecked ones reach here.
			throw ex;
		}

		// This loop runs under the registry lock. onFetch must not register or unregister
		// callbacks, because changing the set mid-loop makes iteration throw
		// ConcurrentModificationException.
		for (ICallback callback : m_callbacks)
		{
			this.getLogger().trace("invoking onFetch for {}", callback);
			try
			{
				// Each callback gets a read-only view of the same map.
				callback.onFetch(Multimaps.unmodifiableListMultimap(serviceRegistryMap));
			}
			catch (Exception e)
			{
				// A failing callback is only logged, and the remaining callbacks still run.
				this.getLogger().warn("onFetch for {} failed", callback, e);
			}
		}
	}

	public void publishServiceRegistryUpdateMetric(boolean fetchSucceeded, String errorMessage)
	{
		Map<String, Object> eventAttributes = new HashMap<>();
		// This timestamp goes only into the logged event, not the New Relic event.
		long timestamp = Instant.now().toEpochMilli();

		eventAttributes.put("serviceRegistryName", this.getClass().toString());
		eventAttributes.put("updateStatus", (fetchSucceeded) ? "SUCCESS" : "FAILURE");
		eventAttributes.put("errorMessage", errorMessage);
		// Calling shouldAlwaysFetch() here records the subclass's override.
		eventAttributes.put("alwaysFetch", shouldAlwaysFetch());

		m_agent.getInsights().recordCustomEvent(REGISTRY_UPDATE_METRIC_NAME, eventAttributes);
		logEvent(REGISTRY_UPDATE_METRIC_NAME, timestamp, eventAttributes);
	}

	private void logEvent(String eventType, long timestamp, Map<String, Object> eventAttributes)
	{
		try
		{
			// JSON is built only when the metrics logger would write it.
			if (m_metrics.isInfoEnabled())
			{
				// A copy is used so eventType and timestamp are not added to the map already
				// passed to New Relic.
				Map<String, Object> odpAttrs = new HashMap<>(eventAttributes);
				odpAttrs.put("eventType", eventType);
				odpAttrs.put("timestamp", timestamp);
				String event = m_mapper.writeValueAsString(odpAttrs);
				m_metrics.info(event);
			}
		}
		catch (JsonProcessingException e)
		{
			// The event is only dropped from the log. New Relic has already received it.
			m_logger.warn("Unable to convert metrics event (" + eventType + ") to JSON");
		}
	}

	// TODO: Figure out if there's a better way to do this. We shouldn't have to have the whole bifurcation
	// of informing registries what services they are handling. We have to do this way because of static and
	// dynamic configuration, and at some point we should move towards having services registry all the
	// namespaces they want to be resolved by. This will also help in handling partial dynamic configuration

	/**
	 * @return true This registry can provide names of registered services
	 *         The infocache should directly query for updates to registry mappings from the registry with a list of
	 *         registered services, and update the registry with this information. This path is for static configuration of registries
	 *
	 *         false The registry cannot provide registered services by its own.
	 *         The infocache should not query the registry for updates to the registered mappings.
	 *         The registry would have the list of services it should be resolving as part of its own configuration
	 *         This comes into play when dynamic configuration is required and the registry does not know this list
	 *         of services
	 */
	public boolean shouldCheckServiceMappingsUpdate()
	{
		return false;
	}

	/***
	 * @return true The registry needs to be fetched from each time for updates.
	 *         The infocache will query the registry with every fetch call.
	 *         Registries that are stateless and need to be queried from for updates should always return true here.
	 *
	 *         false The registry should be fetched from less often
	 *         The infocache fetches from it again only once its data is marked stale
	 */
	public boolean shouldAlwaysFetch()
	{
		return false;
	}

	protected Logger getLogger()
	{
		return m_logger;
	}

	public static Set<String> getServiceNames(ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap)
	{
		Set<String> servicesSet = new HashSet<>();
		// A null map yields an empty set.
		if(serviceRegistryMap == null) {
			return servicesSet;
		}
		// keys() has one entry per instance. For example, three instances of one service add its
		// name once, and different ServiceInfo keys with the same name also collapse to one.
		Multiset<ServiceInfo> svcInfos = serviceRegistryMap.keys();

		for(ServiceInfo svcInfo : svcInfos) {
			servicesSet.add(svcInfo.getName());
		}
		return servicesSet;
	}

	// ====================================================================================

	/**
	 *  A notification interface for registry calls (callback).
	 *  Implementations registered with a registry get notified whenever new data was fetched.
	 */
	public interface ICallback
	{
		/**
		 * Data Distpatch Point
		 * @param newData service registry contents
		 */
		void onFetch(final ListMultimap<ServiceInfo, ServiceInstanceInfo> newData);
	}
}
