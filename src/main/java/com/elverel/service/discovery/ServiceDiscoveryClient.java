package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.IServiceClusterWatcher;
import com.tableau.service.discovery.IServiceDiscoveryClient;
import com.tableau.service.discovery.IServiceFilter;
import com.tableau.service.discovery.IServiceHostWatcher;
import com.tableau.service.discovery.IServiceInstanceFilter;
import com.tableau.service.discovery.IServiceInstanceWatcher;
import com.tableau.service.discovery.IServiceWatcher;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IServiceDiscoveryClient}. Works by periodically querying
 * all registered instances of {@link ServiceRegistry} for service data, and then pushing that
 * information out to registered and interested instances of {@link IServiceWatcher},
 * {@link IServiceInstanceWatcher}, {@link IServiceClusterWatcher} and {@link IServiceHostWatcher}.
 * <p>
 * If a filter is set via {@link #setFilter(IServiceFilter)}, the data received from
 * the registry is filtered by the filter before being pushed out to registered and interested
 * consumers.
 * <p>
 * The service can be configured to wait for an initial delay before data collection begins via
 * {@link #setInitialDelay(long)} (defaulting to 1 second). Individual query rounds can have a
 * delay between them set via {@link #setDelay(long)} (defaulting to 500ms).
 * <p>
 * Watchers may be registered and unregistered dynamically. A newly registered watcher receives
 * the latest data on the next refresh.
 */
public final class ServiceDiscoveryClient implements IServiceDiscoveryClient {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceDiscoveryClient.class);

    private final ServiceWatcherRegistry m_serviceWatchers = new ServiceWatcherRegistry();
    private final ServiceInstanceWatcherRegistry m_instanceWatchers = new ServiceInstanceWatcherRegistry();
    private final ServiceClusterWatcherRegistry m_clusterWatchers = new ServiceClusterWatcherRegistry();
    private final ServiceHostWatcherRegistry m_hostWatchers = new ServiceHostWatcherRegistry();

    private final ServiceInfoCache m_cache = new ServiceInfoCache();

    /**
     * Each snapshot is replaced as a whole, never mutated in place. Readers get whichever snapshot
     * is current without taking the refresh lock.
     */
    private final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_data = new AtomicReference<>();
    private final AtomicReference<Set<ServiceInfo>> m_serviceData = new AtomicReference<>();
    private final AtomicReference<ListMultimap<String, ServiceInstanceInfo>> m_instanceData = new AtomicReference<>();
    private final AtomicReference<Set<String>> m_hostData = new AtomicReference<>();

    private final AtomicBoolean m_running = new AtomicBoolean(false);
    private final ScheduledExecutorService m_executor;

    private volatile IServiceFilter m_filter;
    /**
     * Both delays are read only when start() schedules the task. Changing them after start has no
     * effect.
     */
    private long m_initialDelay = 1000; // one second
    private long m_delay = 500; // 500ms


    /**
     * Default constructor, building with default initial delay (1 second) and poll rate (500ms).
     */
    public ServiceDiscoveryClient() {
        // Empty snapshots let the find methods return empty results instead of null before the
        // first refresh.
        m_data.set(ArrayListMultimap.create());
        m_serviceData.set(new HashSet<>());
        m_instanceData.set(ArrayListMultimap.create());
        m_hostData.set(new HashSet<>());

        // With a single thread, scheduled refreshes never overlap. Daemon threads do not keep the
        // JVM alive.
        m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

            private final AtomicInteger m_count = new AtomicInteger(0);


            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("discovery-" + m_count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Sets the time before the first data query is fired off. Defaults to 1000 ms */
    public void setInitialDelay(final long initialDelay) {
        m_initialDelay = initialDelay;
    }

    /** Sets the time between data requeries. Defaults to 500 ms */
    public void setDelay(final long delay) {
        m_delay = delay;
    }


    @Override
    public void register(final IServiceWatcher watcher) {
        m_serviceWatchers.register(watcher);
    }


    @Override
    public void unregister(final IServiceWatcher watcher) {
        m_serviceWatchers.unregister(watcher);
    }


    @Override
    public void register(final IServiceInstanceWatcher watcher, final String service) {
        m_instanceWatchers.register(watcher, service);
    }


    @Override
    public void unregister(final IServiceInstanceWatcher watcher, final String service) {
        m_instanceWatchers.unregister(watcher, service);
    }


    @Override
    public void register(final IServiceClusterWatcher watcher) {
        m_clusterWatchers.register(watcher);
    }


    @Override
    public void unregister(final IServiceClusterWatcher watcher) {
        m_clusterWatchers.unregister(watcher);
    }

    @Override
    public void register(final IServiceHostWatcher watcher) {
        m_hostWatchers.register(watcher);
    }


    @Override
    public void unregister(final IServiceHostWatcher watcher) {
        m_hostWatchers.unregister(watcher);
    }


    public void register(final ServiceRegistry registry, final String service) {
        m_cache.register(registry, service);
    }

    public void registerAll(final ServiceRegistry registry, final Set<String> services) {
        m_cache.registerAll(registry, services);
    }


    public void unregister(final ServiceRegistry registry, final String service) {
        m_cache.unregister(registry, service);
    }


    @Override
    public Set<ServiceInfo> findServices() {
        return m_serviceData.get();
    }


    @Override
    public List<ServiceInstanceInfo> findInstances(final String service) {
        Preconditions.checkArgument(StringUtils.isNotBlank(service), "service is blank");
        // Blank names are rejected. An unknown service yields an empty list.
        final List<ServiceInstanceInfo> instances = m_instanceData.get().get(service);
        return instances != null ? instances : Collections.emptyList();
    }


    @Override
    public List<ServiceInstanceInfo> findInstances(final String service, final IServiceInstanceFilter serviceInstanceFilter) {
        final List<ServiceInstanceInfo> instances = findInstances(service);
        return serviceInstanceFilter.filter(instances);
    }

    @Override
    public ListMultimap<ServiceInfo, ServiceInstanceInfo> findCluster() {
        return m_data.get();
    }

    @Override
    public Set<String> findHosts() {
        return m_hostData.get();
    }


    @Override
    public void setFilter(final IServiceFilter filter) {
        Preconditions.checkArgument(filter != null, "filter is null");
        IServiceFilter oldFilter = m_filter;
        m_filter = filter;
        if (oldFilter != null) {
            S_LOGGER.info("set filter to {}; oldFilter:{}", filter, oldFilter);
        }
        else {
            S_LOGGER.info("set filter to {}", filter);
        }
    }


    @Override
    public void unsetFilter() {
        if (m_filter != null) {
            m_filter = null;
            S_LOGGER.info("cleared filter");
        }
    }

    @Override
    @PostConstruct
    public void start() {
        S_LOGGER.info("ServiceDiscoveryClient has started");

        // Only the first start schedules the polling task. Repeated calls return here.
        if (!m_running.compareAndSet(false, true)) {
            return;
        }

        S_LOGGER.info("starting in {} ms with {} ms delay...",
                      m_initialDelay,
                      m_delay);
        m_executor.scheduleWithFixedDelay( () -> {
            // After stop, rounds that are already queued become no-ops while the executor drains.
            if (!m_running.get()) {
                return;
            }

            // Periodic rounds are unforced. Watchers hear only about changed data or a pending
            // stale retry.
            refresh(false);
        }, m_initialDelay, m_delay, TimeUnit.MILLISECONDS);
    }

    @Override
    @PreDestroy
    public void stop() {
        // bail if we're not running
        if (!m_running.compareAndSet(true, false)) {
            return;
        }

        S_LOGGER.info("stopping...");

        try {
            m_executor.shutdown();
            // An in-flight refresh gets up to one second to finish before the executor is
            // interrupted.
            if (!m_executor.awaitTermination(1, TimeUnit.SECONDS)) {
                S_LOGGER.warn("graceful shutdown of executor failed; force terminating");
                m_executor.shutdownNow();
            }
        } catch (Exception e) {
            S_LOGGER.warn("error while shutting down executor", e);
        }
    }

    /**
     * Refreshes all service information from the registered registries and pushes changes out to
     * the watchers. If force is set, all watchers are updated regardless of whether the data changed.
     */
    public synchronized void refresh(boolean forceUpdate) {
        S_LOGGER.trace("Calling refresh with forceUpdate: {}", forceUpdate);

        // The stored data is already filtered. A new filter alone therefore shows up as a change
        // on the next round.
        ListMultimap<ServiceInfo, ServiceInstanceInfo> current = m_data.get();
        ListMultimap<ServiceInfo, ServiceInstanceInfo> updated = m_cache.fetch(forceUpdate);

        IServiceFilter filter = m_filter;
        boolean forceUpdateServices = false;
        Set<String> forceUpdateInstances = null;
        boolean forceUpdateClusters = false;
        boolean forceUpdateHosts = false;

        // filter the data
        if (filter != null) {
            S_LOGGER.trace("filtering cluster data; pre-filtered:{}", updated);
            try {
                updated = filter.filter(updated);
            } catch (Exception e) {
                S_LOGGER.warn("filtering via {} failed; stopping refresh", filter, e);
                // When the filter fails, no snapshot is replaced and no watcher is notified this
                // round.
                return;
            }
        }

        // compare results to see if there has been an update
        // if so, update our data and force any stale watchers
        if (!Objects.equals(current, updated)) {
            S_LOGGER.trace("data from registries has changed");
            m_data.set(updated);

            forceUpdateServices = updateServiceData(updated);
            forceUpdateInstances = updateInstanceData(updated);
            forceUpdateHosts = updateHostData(updated);
            // Cluster watchers are forced on any change, because they receive the whole map.
            forceUpdateClusters = true;
        }

        // force update the watchers if we were set to do so
        if (forceUpdate) {
            forceUpdateServices = true;
            forceUpdateHosts = true;
            forceUpdateClusters = true;
            // Null means the data did not change, so there was no per-service diff this round.
            if (forceUpdateInstances == null) {
                forceUpdateInstances = new HashSet<>();
            }
            // Every known service name is forced. Services removed this round are already in the
            // set from updateInstanceData.
            forceUpdateInstances.addAll(m_instanceData.get().keySet());
        }

        // update the watchers
        m_serviceWatchers.refresh(m_serviceData.get(), forceUpdateServices);
        // The set may be null when nothing changed and this is not a forced refresh.
        m_instanceWatchers.refresh(m_instanceData.get(), forceUpdateInstances);
        m_clusterWatchers.refresh(m_data.get(), forceUpdateClusters);
        m_hostWatchers.refresh(m_hostData.get(), forceUpdateHosts);
    }



    private boolean updateServiceData(final ListMultimap<ServiceInfo, ServiceInstanceInfo> updated) {
        // TreeSet sorts and deduplicates by ServiceInfo's natural ordering, so ServiceInfo must be
        // Comparable.
        Set<ServiceInfo> newServiceData = Collections.unmodifiableSet(new TreeSet<>(updated.keySet()));
        Set<ServiceInfo> oldServiceData = m_serviceData.get();
        m_serviceData.set(newServiceData);

        // Set equality compares elements, so a HashSet and a TreeSet with the same contents are
        // equal.
        boolean dataChanged = !Objects.equals(oldServiceData, newServiceData);
        if (dataChanged) {
            S_LOGGER.debug("updated services: {}", newServiceData);
        }
        return dataChanged;
    }


    /**
     * Returns the names of services whose instance lists changed, appeared or disappeared.
     * Example: old {a:[x], b:[y]} and new {a:[x], c:[z]} give {b, c}.
     */
    private Set<String> updateInstanceData(final ListMultimap<ServiceInfo, ServiceInstanceInfo> updated) {
        Set<String> forceUpdates = new HashSet<>();
        ListMultimap<String, ServiceInstanceInfo> oldInstanceData = m_instanceData.get();
        ListMultimap<String, ServiceInstanceInfo> newInstanceData = ArrayListMultimap.create();


        // put in whatever we found
        // also observe if instances have changed
        for (ServiceInfo serviceInfo : updated.keySet()) {
            // Data is regrouped by name. Two ServiceInfo keys with the same name append to one
            // list.
            List<ServiceInstanceInfo> oldInstances = oldInstanceData.get(serviceInfo.getName());
            List<ServiceInstanceInfo> newInstances = updated.get(serviceInfo);
            newInstanceData.putAll(serviceInfo.getName(), newInstances);

            // List equality is order-sensitive, so reordered instances count as a change. A new
            // service always differs, because the old lookup is empty.
            if (!Objects.equals(oldInstances, newInstances)) {
                forceUpdates.add(serviceInfo.getName());
                S_LOGGER.debug("updated '{}' instances: {}", serviceInfo.getName(), newInstances);
            }
        }

        // for every instance present before that is no longer present now, add its service to the
        // force update list
        oldInstanceData.keySet().forEach( service -> {
            if (!newInstanceData.keySet().contains(service)) {
                forceUpdates.add(service);
                S_LOGGER.debug("updated '{}' instances: none", service);
            }
        });

        // An immutable copy is published, so callers of findInstances cannot alter the snapshot.
        m_instanceData.set(ImmutableListMultimap.copyOf(newInstanceData));
        return forceUpdates;
    }

    private boolean updateHostData(final ListMultimap<ServiceInfo, ServiceInstanceInfo> updated) {
        Set<String> newHostData = new TreeSet<>();
        Set<String> oldHostData = m_hostData.get();

        // collect the hosts of all instances
        for (ServiceInfo service : updated.keySet()) {
            List<ServiceInstanceInfo> instances = updated.get(service);
            // Hosts are deduplicated and sorted by name across all services.
            instances.forEach( instance -> newHostData.add(instance.getHost()) );
        }

        m_hostData.set(Collections.unmodifiableSet(newHostData));

        boolean dataChanged = !Objects.equals(oldHostData, newHostData);
        if (dataChanged) {
            S_LOGGER.debug("updated hosts: {}", newHostData);
        }
        return dataChanged;
    }
}
