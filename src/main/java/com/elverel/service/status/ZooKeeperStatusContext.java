/*
 * Immutable holder passed from the ZooKeeper monitor to a status factory, carrying the probed host
 * and port plus the raw reply.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

/**
 * Context containing a host, port, and the response from a ZooKeeper status
 * request.
 */
public final class ZooKeeperStatusContext
{
    private final String m_host;
    private final int m_port;
    private final String m_response;

    public ZooKeeperStatusContext(String host, int port, String response)
    {
        Preconditions.checkNotNull(host);
        m_host = host;
        m_port = port;
        m_response = response;
    }

    /**
     * Used when the request failed, so the response stays null, which the factory turns into DOWN.
     */
    public ZooKeeperStatusContext(String host, int port)
    {
        this(host, port, null);
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public String getResponse()
    {
        return m_response;
    }
}
