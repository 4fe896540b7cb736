package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

/**
 * Implementation of {@link IStatusMonitor} which checks the status of a
 * ZooKeeper instance by performing the "ruok" four letter word against a
 * certain host and port.
 *
 * @param <StatusType> The type of status created by the context
 */
public final class ZooKeeperStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final IStatusFactory<ZooKeeperStatusContext, StatusType> m_factory;
    private final String m_host;
    private final int m_port;
    private final ZooKeeperClientCertificates m_zkClientCertificates;

    public ZooKeeperStatusMonitor(
            IStatusFactory<ZooKeeperStatusContext, StatusType> factory,
            String host, int port, ZooKeeperClientCertificates zkCerts)
    {
        // Only the factory is checked; host, port and certificates are passed on as given.
        Preconditions.checkNotNull(factory);
        m_factory = factory;
        m_host = host;
        m_port = port;
        m_zkClientCertificates = zkCerts;
    }

    @Override
    public StatusType getStatus()
    {
        // Catching every Exception, runtime ones included, means getStatus returns a factory-built
        // status instead of throwing.
        try
        {
            String response = FourLetterWord.send4LetterWord(m_host, m_port,
                                                             "ruok", m_zkClientCertificates);
            return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port, response), null);
        }
        catch (Exception e)
        {
            // The failed context carries no response, and the exception is handed to the factory.
            return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port), e);
        }
    }
}
