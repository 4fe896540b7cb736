package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.IServiceClusterWatcher;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a collection of registered instances of {@linkplain IServiceClusterWatcher} and manages
 * their data refresh.
 */
final class ServiceClusterWatcherRegistry {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceClusterWatcherRegistry.class);

    /**
     * Watchers are keyed by their own equals/hashCode. Registering an equal watcher twice keeps
     * the first holder.
     */
    private final Map<IServiceClusterWatcher, Holder> m_watchers = new HashMap<>();

    /** Registers the given instance of {@linkplain IServiceClusterWatcher} to this registry. */
    public synchronized void register(final IServiceClusterWatcher watcher) {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // idempotency
        if (m_watchers.containsKey(watcher)) {
            return;
        }

        // A new holder starts stale, so the next refresh delivers data to it even when not forced.
        m_watchers.put(watcher, new Holder(watcher));
        S_LOGGER.info("registered {}", watcher);
    }

    /** Unregisters the given instance of {@linkplain IServiceClusterWatcher} from this registry. */
    public synchronized void unregister(final IServiceClusterWatcher watcher) {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // idempotency
        if (!m_watchers.containsKey(watcher)) {
            return;
        }

        m_watchers.remove(watcher);
        S_LOGGER.info("unregistered {}", watcher);
    }

    /**
     * Refreshes all registered instances of {@linkplain IServiceClusterWatcher} with the given data.
     * If force is set, all watchers will be updated. If force is not set, only those that flag as
     * stale will be updated. A watcher's stale flag is cleared only after a successful update.
     */
    public synchronized void refresh(final ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster, boolean forceUpdate) {
        Preconditions.checkArgument(cluster != null, "cluster is null");

        // no watchers means no work
        if (m_watchers.isEmpty()) {
            return;
        }

        S_LOGGER.trace("refresh; forceUpdate:{}", forceUpdate);

        // The loop iterates a copy. A callback on this thread that registers or unregisters
        // re-enters the lock and would otherwise modify the map mid-iteration. Callbacks run while
        // the registry lock is held.
        for (Holder holder : new ArrayList<>(m_watchers.values())) {
            // forced updates get through regardless of stale status
            if (forceUpdate) {
                // Forcing marks the watcher stale instead of bypassing the flag. A forced update
                // that throws is retried on later unforced refreshes.
                holder.m_stale.set(true);
            }

            // update if stale
            if (!holder.m_stale.get()) {
                continue;
            }

            S_LOGGER.trace("refreshing {}", holder.m_watcher);
            try {
                holder.m_watcher.onClusterUpdate(cluster);
                // The stale flag is cleared only after a successful callback. A watcher that keeps
                // throwing is retried every round.
                holder.m_stale.set(false);
            } catch (Exception e) {
                S_LOGGER.warn("refresh of {} failed", holder.m_watcher, e);
            }
        }
    }

    /** Used internally to keep track of watchers and their update statuses. */
    private static class Holder {
        final AtomicBoolean m_stale = new AtomicBoolean(true);
        final IServiceClusterWatcher m_watcher;

        Holder(IServiceClusterWatcher watcher) {
            m_watcher = watcher;
        }
    }
}
