package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.elverel.service.CrossPlatformUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.StatusService;
import com.elverel.service.thrift.DuplexFileTransport;
import com.elverel.service.thrift.linux.LinuxDomainSocketTransport;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Retrieves {@link ServiceStatus} information from a service that serves status.
 */
public class ServiceStatusTransport implements AutoCloseable {

    /** The name for the client's input pipe */
    private final String m_clientInputPipeName;
    /** The name for the client's output pipe */
    private final String m_clientOutputPipeName;

    /** The transport */
    private TTransport m_transport = null;

    /**
     * Constructs a new instance.
     *
     * @param serviceEnv
     *            the serviceEnv for which to retrieve status
     */
    public ServiceStatusTransport(ServiceEnvironment serviceEnv) {
        this(serviceEnv.getName());
    }

    /**
     * Constructs a new instance from a string.
     *
     * @param serviceInstanceName
     *            an instance name for which to retrieve status
     */
    public ServiceStatusTransport(String serviceInstanceName) {
        Preconditions.checkNotNull(serviceInstanceName);

        // The names are crossed on purpose: the client reads from the server's output pipe and
        // writes to the server's input pipe.
        m_clientInputPipeName = CrossPlatformUtils.formatOutputPipeName(serviceInstanceName);
        m_clientOutputPipeName = CrossPlatformUtils.formatInputPipeName(serviceInstanceName);
    }

    /**
     * @return a client for requesting the status of the service
     */
    public StatusService.Client getClient() {
        try {
            // Each call closes the previous transport, so a Client returned by an earlier call on
            // this instance stops working.
            if (m_transport != null && m_transport.isOpen()) {
                m_transport.close();
            }
            // On Linux, one duplex domain socket: the server listens on its input name.
            m_transport = Platform.isLinux() ? new LinuxDomainSocketTransport(m_clientOutputPipeName)
                    : DuplexFileTransport.newInstance(m_clientInputPipeName, m_clientOutputPipeName);
            // A failure to open surfaces as a TException and is rethrown below as an unchecked
            // RuntimeException.
            m_transport.open();
            TProtocol protocol = new TBinaryProtocol(m_transport);
            return new StatusService.Client(protocol);
        }
        catch (TException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // The reference is cleared only after an open transport is closed, so calling close()
        // twice is harmless.
        if (m_transport != null && m_transport.isOpen()) {
            m_transport.close();
            m_transport = null;
        }
    }

}
