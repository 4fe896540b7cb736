/*
 * Checks reachability by opening a TCP connection to a fixed host and port within a timeout, then
 * hands the outcome to a status factory. Each getStatus call builds a fresh socket, which
 * try-with-resources closes. The factory receives a context with a connected flag, plus either
 * null or the IOException that stopped the connect.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IStatusMonitor} which performs a TCP connect against a
 * specified host and port.
 *
 * @param <StatusType> The type of status created by the context
 */
public final class TcpStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    @SuppressWarnings("java:S2629")
    protected final Logger m_logger = LoggerFactory.getLogger(this.getClass());

    private final IStatusFactory<TcpStatusContext, StatusType> m_factory;
    private final String m_host;
    private final int m_port;
    private final int m_connectionTimeout;

    public TcpStatusMonitor(
            IStatusFactory<TcpStatusContext, StatusType> factory,
            String host, int port, int connectionTimeout)
    {
        Preconditions.checkNotNull(factory);
        m_factory = factory;
        m_host = host;
        m_port = port;
        m_connectionTimeout = connectionTimeout;
    }

    @Override
    public StatusType getStatus()
    {
        m_logger.debug("Requesting TCP connection of host " + m_host +
                       " and port " + m_port);
        try (Socket socket = new Socket())
        {
            InetSocketAddress addr = new InetSocketAddress(m_host, m_port);
            // The timeout is in milliseconds, and zero waits without limit; a refused connection,
            // a timeout or an unresolvable host each surface as an IOException.
            socket.connect(addr, m_connectionTimeout);
            return m_factory.createStatus(new TcpStatusContext(m_host, m_port, true), null);
        }
        catch (IOException e)
        {
            // Failure is reported through the factory instead of being thrown, so a failed connect
            // still yields a status.
            return m_factory.createStatus(new TcpStatusContext(m_host, m_port, false), e);
        }
    }
}
