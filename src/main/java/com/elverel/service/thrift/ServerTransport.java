package com.elverel.service.thrift;

import com.google.common.base.Preconditions;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift server transport implementation that manages server/client
 * connections.
 */
final class ServerTransport extends TServerTransport {

    private final static Logger LOGGER = LoggerFactory.getLogger(ServerTransport.class);
    private final ConnectableTransport m_transport;

    /**
     * Creates a new instance of a pipe server transport.
     *
     * @param duplexTransport The transport to use to wrap management of socket
     * I/O.
     */
    private ServerTransport(ConnectableTransport duplexTransport) {

        m_transport = duplexTransport;
    }

    /**
     * Returns a new instance of a pipe server transport.
     *
     * @param duplexTransport The transport to use to wrap management of socket
     * I/O.
     * @return A new instance of a pipe server transport.
     */
    static TServerTransport newInstance(ConnectableTransport duplexTransport) {
        Preconditions.checkNotNull(duplexTransport);

        return new ServerTransport(duplexTransport);
    }

    /**
     * Opens the transport for listening for connections.
     *
     * @throws TTransportException Thrown when the transport experiences an
     * error while connecting to the pipe.
     */
    @Override
    public void listen() throws TTransportException {

        LOGGER.debug("Opening the pipe server transport.");

        // Listening only opens the wrapped transport; no per-client endpoint is created.
        m_transport.open();
    }

    /**
     * Closes the underlying thrift transport.
     */
    @Override
    public void close() {

        LOGGER.debug("Closing the pipe server transport.");

        // Calls disconnect(), which is permanent. A new server transport is needed to serve again.
        m_transport.disconnect();
    }

    /**
     * Accepts the connect transport.
     *
     * @return The transport used for pipe I/O.
     * @throws TTransportException Thrown when the underlying transport throws
     * an exception.
     */
    @Override
    public TTransport accept() throws TTransportException {

        // Does not block. It returns the same wrapped transport on every call, so all accepted
        // clients share one transport.
        return m_transport;
    }

    /**
     * Interrupts the transport.
     */
    @Override
    public void interrupt() {

        LOGGER.debug("Interrupting the pipe server transport.");

        // Interrupting has the same permanent effect as close().
        m_transport.disconnect();
    }
}
