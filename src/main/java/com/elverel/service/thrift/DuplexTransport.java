package com.elverel.service.thrift;

import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.elverel.service.thrift.exceptions.ClientDisconnectedException;
import com.elverel.service.thrift.win32.Win32NamedPipeTransport;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class for reading and writing to pipes.
 */
public final class DuplexTransport extends ConnectableTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplexTransport.class);
    private final ConnectableTransport m_input;
    private final ConnectableTransport m_output;
    /**
     * Set only by disconnect() and never cleared. Once set, open, read, write and recycling all
     * throw.
     */
    private boolean m_cleanup = false;

    /**
     * Creates a new instance of the duplex thrift transport that wraps
     * management of input and output transports.
     *
     * @param inputTransport The transport to use for input operations.
     * @param outputTransport The transport to use for output operations.
     */
    private DuplexTransport(ConnectableTransport inputTransport, ConnectableTransport outputTransport) {

        m_input = inputTransport;
        m_output = outputTransport;
    }

    /**
     * Returns a new instance of this class with input and output transports.
     *
     * @param inputTransport The input transport to use for socket operations.
     * @param outputTransport The output transport to use for socket operations.
     * @return A new instance of this class with input and output transports.
     */
    public static ConnectableTransport newInstance(ConnectableTransport inputTransport,
            ConnectableTransport outputTransport) {
        Preconditions.checkNotNull(inputTransport);
        Preconditions.checkNotNull(outputTransport);

        return new DuplexTransport(inputTransport, outputTransport);
    }

    /**
     * Returns a new instance of this class with input and output transports.
     *
     * @param requestPipeName The input pipe name used for socket operations.
     * @param responsePipeName The output pipe name used for socket operations.
     * @return A new instance of this class with input and output transports.
     */
    public static ConnectableTransport newInstance(String requestPipeName, String responsePipeName) {
        ConnectableTransport input = null;
        ConnectableTransport output = null;

        // Only Windows named pipes are built here; every other platform gets
        // UnsupportedOperationException.
        if (Platform.isWindows()) {
            input = new Win32NamedPipeTransport(requestPipeName,
                    Win32NamedPipeTransport.PipeDirection.INPUT);
            output = new Win32NamedPipeTransport(responsePipeName,
                    Win32NamedPipeTransport.PipeDirection.OUTPUT);

            return newInstance(input, output);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Indicates whether or not the input and output transports are both open.
     *
     * @return True if both transports are open. otherwise false.
     */
    public boolean isOpen() {

        return m_input.isOpen() && m_output.isOpen();
    }

    /**
     * Opens the input and output transports in that order.
     *
     * @throws TTransportException Thrown when an error occurs when opening
     * either of the transports.
     */
    public void open() throws TTransportException {

        // Refuse to reopen a transport that has been disconnected.
        handleCleanup();

        try {
            m_input.open();
        } catch (TTransportException ex) {
            try {
                // Only the input was attempted, so only it is closed before rethrowing.
                m_input.close();
            } finally {
                throw ex;
            }
        }

        try {
            m_output.open();
        } catch (TTransportException ex) {
            try {
                // Close the duplex transport if the output transport fails to open.
                this.close();
            } finally {
                throw ex;
            }
        }
    }

    /**
     * Closes both the input and output transports.
     */
    public void close() {

        // The finally closes the output transport even when closing the input transport throws.
        try {
            LOGGER.info("Closing the input transport");
            m_input.close();
        } finally {
            LOGGER.info("Closing the output transport");
            m_output.close();
        }
    }

    /**
     * Reading data from a pipe is done by connecting (if necessary) and reading
     * data from the input pipe. The connection is checked before every read;
     * any disconnections will cause the pipes to be closed and then opened to
     * reacquire any connections.
     *
     * @param bytes The buffer to put data into.
     * @param offset The offset into the buffer that the read will begin.
     * @param length The length to read from the stream.
     * @return The number of bytes that were read into the buffer.
     * @throws TTransportException An error occurred while reading.
     */
    public int read(byte[] bytes, int offset, int length) throws TTransportException {

        // Starts at 0 so a disconnect, which leaves it unchanged, sends the loop round again. A
        // result of -1 ends the loop and is returned as is.
        int bytesRead = 0;
        do {
            // Re-connect the transport if it's disconnected.
            connectTransport(m_input);

            try {
                bytesRead = m_input.read(bytes, offset, length);
            } catch (ClientDisconnectedException e) {

                LOGGER.debug("Recycling the input transport due to a client disconnection while reading.");

                // Both transports are closed and reopened, not only the input.
                recycleTransports();
            }
        } while (bytesRead == 0);

        return bytesRead;
    }

    /**
     * Writing to the output transport is done by connecting (if necessary)
     * to the output pipe and then writing to it. The connection is checked
     * before every write. Any disconnections will cause the pipes to be closed
     * and then opened to reacquire the supposedly lost connections.
     *
     * @param bytes The bytes to write to the output pipe.
     * @param offset The offset into the input bytes to start writing.
     * @param length The length of data to write.
     * @throws TTransportException An error occurred while writing.
     */
    public void write(byte[] bytes, int offset, int length) throws TTransportException {

        try {
            // Re-connect the transport if it's disconnected.
            connectTransport(m_output);

            m_output.write(bytes, offset, length);
        } catch (ClientDisconnectedException e) {

            LOGGER.debug("Recycling the output transport due to a client disconnection while writing.");

            // The bytes of this call are not written again after recycling; execution moves on to
            // the flush.
            recycleTransports();
        }

        try {

            // Any flush failure is logged and answered by recycling. It propagates only if the
            // recycling itself fails.
            m_output.flush();
        } catch (Exception ex) {
            LOGGER.error("Failed to flush the output transport.", ex);
            recycleTransports();
        }
    }

    /**
     * Connects the specified transport.
     *
     * @param transport The transport to connect.
     * @throws TTransportException Thrown when an error occurs while connecting
     * the transports.
     */
    private void connectTransport(ConnectableTransport transport) throws TTransportException {

        handleCleanup();

        // Connects only when needed, so an already connected transport costs nothing per call.
        if (!transport.isConnected()) {

            try {
                transport.connect();
            }
            catch (ClientDisconnectedException e) {

                LOGGER.debug("Recycling transports due to a client disconnection while connecting.");

                // One retry after recycling. If the second connect fails, that exception
                // propagates to the caller.
                recycleTransports();
                transport.connect();
            } catch (Exception ex) {

                LOGGER.debug("Unrecoverable error caught. Closing and re-opening transports.");

                recycleTransports();
                transport.connect();
            }
        }
    }

    /**
     * Closes then reopens the input and output transports.
     *
     * @throws TTransportException Thrown when the input or output transport
     * fails to open.
     */
    private void recycleTransports() throws TTransportException {

        // Throws if disconnect() has already been called, even when reached from a read or write
        // retry.
        handleCleanup();

        // Both are closed before either is reopened. They reopen input first, then output, in the
        // same order as open().
        m_input.close();
        m_output.close();

        m_input.open();
        m_output.open();
    }

    /**
     * Indicates whether both the input and output transports are connected.
     *
     * @return True if both the input and output transports are connected,
     * otherwise false.
     */
    @Override
    public boolean isConnected() {

        return m_input.isConnected() && m_output.isConnected();
    }

    /**
     * Unsupported method since duplex transports expect to be connected and
     * disconnected recurrently.
     */
    @Override
    public void connect() {

        // Connections are made per read and write through connectTransport instead.
        throw new UnsupportedOperationException("Duplex transport does not support explicit connections");
    }

    /**
     * Explicitly closes both the transports. This method is meant to be called
     * on shutdown; afterwards the transport can no longer be used.
     */
    @Override
    public void disconnect() {

        // Set before the wake-up write below, so a read that wakes up and tries to recycle fails
        // instead of reconnecting.
        m_cleanup = true;

        // Write to the file transport in case there's a pending read.
        try{

            // Writes the single byte "0" to the input name so that a read blocked on that pipe
            // returns. A missing pipe is ignored.
            try (FileOutputStream out = new FileOutputStream(m_input.getName())) {
                out.write("0".getBytes(), 0, "0".getBytes().length);
            }
        } catch (FileNotFoundException fnf) { }
          catch (IOException e) {
            throw new RuntimeException(e);
        }

        close();
    }

    /**
     * Throws an exception if this transport is no longer valid.
     */
    private void handleCleanup() {

        if (m_cleanup) {

            throw new UnsupportedOperationException(
                    "The transport disconnect() method has been called and can no longer be used. " +
                    "Only call the disconnect() method when cleaning up the transport. " +
                    "If further transport operations are needed then create a new transport.");
        }
    }

    /**
     * Gets the name of the connectable transport.
     *
     * @return The name of the connectable transport.
     */
    @Override
    public String getName()
    {
        // For example, input "a" and output "b" give "a, b".
        return m_input.getName() + ", " + m_output.getName();
    }
}
