package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.tableau.service.discovery.IServiceHostWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a collection of registered instances of {@linkplain IServiceHostWatcher} and manages
 * their data refresh.
 */
final class ServiceHostWatcherRegistry {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceHostWatcherRegistry.class);

    /**
     * Keyed by the watcher's equals/hashCode, so registering an equal watcher again is ignored.
     */
    private final Map<IServiceHostWatcher, Holder> m_watchers = new HashMap<>();

    /** Registers the given instance of {@linkplain IServiceHostWatcher} to this registry. */
    public synchronized void register(final IServiceHostWatcher watcher) {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // idempotency
        if (m_watchers.containsKey(watcher)) {
            return;
        }

        // A new holder starts stale, so the next refresh notifies it even when the update is not
        // forced.
        m_watchers.put(watcher, new Holder(watcher));
        S_LOGGER.info("registered {}", watcher);
    }

    /** Unregisters the given instance of {@linkplain IServiceHostWatcher} from this registry. */
    public synchronized void unregister(final IServiceHostWatcher watcher) {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // idempotency
        if (!m_watchers.containsKey(watcher)) {
            return;
        }

        m_watchers.remove(watcher);
        S_LOGGER.info("unregistered {}", watcher);
    }

    /**
     * Refreshes all registered instances of {@linkplain IServiceHostWatcher} with the given data.
     * If force is set, all watchers will be updated. If force is not set, only those that flag as
     * stale will be updated. A watcher's stale flag is cleared only after a successful update.
     */
    public synchronized void refresh(final Set<String> hosts, boolean forceUpdate) {
        Preconditions.checkArgument(hosts != null, "hosts is null");

        // no watchers means no work
        if (m_watchers.isEmpty()) {
            return;
        }

        S_LOGGER.trace("refresh; forceUpdate:{}", forceUpdate);

        // Iterates over a copy. A watcher may call register or unregister from onHostsUpdate on
        // this thread; the lock is reentrant, and changing the live map would break this loop.
        for (Holder holder : new ArrayList<>(m_watchers.values())) {
            // forced updates get through regardless of stale status
            if (forceUpdate) {
                holder.m_stale.set(true);
            }

            // update if stale
            if (!holder.m_stale.get()) {
                continue;
            }

            S_LOGGER.trace("refreshing {}", holder.m_watcher);
            try {
                holder.m_watcher.onHostsUpdate(hosts);
                // Cleared only on success, so a watcher that throws is retried on the next
                // refresh.
                holder.m_stale.set(false);
            } catch (Exception e) {
                // Failures are caught per watcher so that the remaining watchers are still
                // refreshed.
                S_LOGGER.warn("refresh of {} failed", holder.m_watcher, e);
            }
        }
    }

    /** Used internally to keep track of watchers and their update statuses. */
    private static class Holder {
        final AtomicBoolean m_stale = new AtomicBoolean(true);
        final IServiceHostWatcher m_watcher;

        Holder(IServiceHostWatcher watcher) {
            m_watcher = watcher;
        }
    }
}
