package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.tableau.service.discovery.IServiceWatcher;
import com.tableau.service.discovery.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks {@link IServiceWatcher}s and invokes their callbacks when the internally maintained set
 * of services is refreshed. For internal use only. This class is thread safe.
 *
 */
final class ServiceWatcherRegistry
{
    /**
     * Registers a {@link IServiceWatcher}.
     */
    public synchronized void register(IServiceWatcher watcher)
    {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // Registering a watcher twice is a no-op, so its existing holder keeps its stale flag.
        if (m_watchers.containsKey(watcher))
         {
             return;
         }

        // A new holder starts stale, so the next refresh calls it even without forceUpdate.
        m_watchers.put(watcher, new Holder(watcher));

        S_LOGGER.info("registered {}", watcher);
    }

    /**
     * Unregisters a {@link IServiceWatcher}.
     */
    public synchronized void unregister(IServiceWatcher watcher)
    {
        Preconditions.checkArgument(watcher != null, "watcher is null");

        // Unregistering an unknown watcher is a no-op and logs nothing.
        if (!m_watchers.containsKey(watcher))
         {
             return;
         }

        m_watchers.remove(watcher);

        S_LOGGER.info("unregistered {}", watcher);
    }

    /**
     * Optionally marks all registered watchers as stale and then calls
     * {@link IServiceWatcher#onServicesUpdate(java.util.Set)} on each stale callback.
     */
    public synchronized void refresh(Set<ServiceInfo> services, boolean forceUpdate)
    {
        Preconditions.checkArgument(services != null, "services is null");

        if (m_watchers.isEmpty())
        {
            // early out if no watchers are registered.
            return;
        }

        S_LOGGER.trace("refresh; forceUpdate:{}", forceUpdate);

        // Iterates over a copy because the lock is reentrant: a callback on this thread may
        // register or unregister, which would otherwise break iteration of the live map.
        for (Holder holder : new ArrayList<>(m_watchers.values()))
        {
            if (forceUpdate)
            {
                holder.m_stale.set(true);
            }

            if (!holder.m_stale.get())
            {
                continue;
            }

            S_LOGGER.trace("refreshing {}", holder.m_watcher);

            try
            {
                // Callbacks run while holding the registry lock, so a slow watcher blocks
                // register, unregister and other refreshes.
                holder.m_watcher.onServicesUpdate(services);

                // only a successful update clears the stale flag.
                holder.m_stale.set(false);
            }
            catch (Exception e)
            {
                // A failed watcher stays stale and is retried on the next refresh; other watchers
                // are still called.
                S_LOGGER.warn("refresh of {} failed", holder.m_watcher, e);
            }
        }
    }

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceWatcherRegistry.class);

    private final Map<IServiceWatcher, Holder> m_watchers = new HashMap<>();

    private static class Holder
    {
        Holder(IServiceWatcher watcher)
        {
            m_watcher = watcher;
            m_stale = new AtomicBoolean(true);
        }

        final IServiceWatcher m_watcher;
        final AtomicBoolean m_stale;
    }
}
