package com.elverel.service.status;

import com.google.common.base.Preconditions;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Pings Redis. The factory gets the PING reply, or null with the JedisException.
 */
final public class CacheServerStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final IStatusFactory<CacheServerStatusContext, StatusType> m_factory;
    private JedisPool m_pool;
    private boolean m_shouldClosePool;

    /**
     * Create a new {@link CacheServerStatusMonitor} which will create it's own {@link JedisPool}
     *
     * @param factory the {@link IStatusFactory} to use to generate the {@link ServiceInstanceStatus}
     * @param port which to connect to redis on
     * @param connectionTimeout the number of milliseconds to wait for a connection
     * @param password to use for logging into Redis server
     */
    public CacheServerStatusMonitor(IStatusFactory<CacheServerStatusContext, StatusType> factory,
                                    int port, int connectionTimeout, String password)
    {
        Preconditions.checkNotNull(factory);
        // A null password means none is sent; an empty string throws IllegalArgumentException.
        if (password != null)
        {
            Preconditions
                    .checkArgument(!password.isEmpty(), "redis password must not be empty string");
        }

        m_factory = factory;

        // This pool always targets localhost and is owned by this monitor, so getStatus clears it
        // after each check.
        m_pool = new JedisPool(new JedisPoolConfig(),
                               "localhost",
                               port,
                               connectionTimeout,
                               password);
        m_shouldClosePool = true;
    }

    /**
     * Create a new {@link CacheServerStatusMonitor} with a shared JedisPool
     *
     * @param factory the {@link IStatusFactory} to use to generate the {@link ServiceInstanceStatus}
     * @param pool the {@link JedisPool} used by the system
     */
    public CacheServerStatusMonitor(IStatusFactory<CacheServerStatusContext, StatusType> factory, JedisPool pool)
    {
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(pool);

        m_factory = factory;
        m_pool = pool;
        // A shared pool is never cleared here; whoever passed it in manages it.
        m_shouldClosePool = false;
    }

    @Override
    public StatusType getStatus()
    {
        // Try-with-resources returns the connection to the pool before the finally block runs.
        try (Jedis instance = m_pool.getResource())
        {
            return m_factory.createStatus(new CacheServerStatusContext(instance.ping()), null);
        }
        catch (JedisException e)
        {
            return m_factory.createStatus(new CacheServerStatusContext(null), e);
        }
        finally
        {
            // Can not create a pool outside of the constructor without the Jedis ping
            // calls needing a synchronize block somehow; so an own pool stays open for the
            // next call and only its idle connection is closed.
            if (m_shouldClosePool)
            {
                m_pool.clear();
            }
        }

    }
}
