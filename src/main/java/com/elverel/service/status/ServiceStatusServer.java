package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.CrossPlatformUtils;
import com.elverel.service.thrift.ServerTransportFactory;

import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves {@link ServiceStatus} information.
 */
public class ServiceStatusServer {

    /** The logger for this class */
    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusServer.class);

    /** The Thrift processor to serve requests using */
    private final TProcessor m_processor;

    // In the client/server model, the server's input pipe is the client's
    // output pipe.
    /** The name for the service's input pipe */
    private final String m_serviceInputPipeName;
    /** The name for the service's output pipe */
    private final String m_serviceOutputPipeName;

    /** The name of the service for which status is being provided */
    private final String m_serviceName;
    /** The server */
    private TServer m_server;

    /**
     * Constructs a new instance.
     *
     * @param processor
     *            a processor for serving requests
     * @param serviceName
     *            the name of the service for which status is being provided
     */
    public ServiceStatusServer(TProcessor processor, String serviceName) {
        Preconditions.checkNotNull(processor);
        Preconditions.checkNotNull(serviceName);
        this.m_processor = processor;
        this.m_serviceName = serviceName;
        m_serviceInputPipeName = CrossPlatformUtils.formatInputPipeName(serviceName);
        m_serviceOutputPipeName = CrossPlatformUtils.formatOutputPipeName(serviceName);
    }

    /**
     * Starts serving requests.
     */
    public synchronized void start() {
        // Subclasses can override isEnabled to make start and stop do nothing.
        if (!isEnabled()) {
            return;
        }

        try {
            final TServerTransport serverTransport = ServerTransportFactory.newInstance(m_serviceInputPipeName,
                    m_serviceOutputPipeName);
            // start() blocks on this latch until the server thread has assigned m_server, so a
            // stop() right after start() finds it set.
            final CountDownLatch started = new CountDownLatch(1);
            Thread statusServerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    s_logger.info("Starting status server for " + m_serviceName);
                    m_server = new TSimpleServer(new TServer.Args(serverTransport).processor(m_processor));
                    started.countDown();
                    // serve() blocks this thread until the server is stopped, which is why it runs
                    // off the caller's thread.
                    m_server.serve();
                }

            }, "StatusServerThread_" + m_serviceName);
            statusServerThread.start();
            started.await();
        }
        catch (Exception e) {
            // Wraps checked failures, including an interrupt while waiting on the latch, in an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops serving requests.
     */
    public synchronized void stop() {
        if (!isEnabled()) {
            return;
        }

        // Null if start() was never called, so stop() is then a no-op.
        if (m_server != null) {
            s_logger.info("Stopping status server for " + m_serviceName);
            m_server.stop();
        }

    }

    /**
     * @return true if serving status is enabled
     */
    protected boolean isEnabled() {
        return true;
    }

}
