package com.elverel.service.thrift;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.thrift.exceptions.ClientDisconnectedException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift transport implementation that uses one file opened for input and
 * another opened for output in order to mimic duplex behavior. The file names
 * of the "pipes" are passed into the constructor.
 */
public final class DuplexFileTransport extends TTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(DuplexFileTransport.class);
    private final String m_inputFileName;
    private final String m_outputFileName;

    private FileInputStream m_inputStream;
    private FileOutputStream m_outputStream;

    /**
     * Creates a new duplex stream transport.
     *
     * @param inputFileName The pipe used for reading.
     * @param outputFileName The pipe used for writing.
     */
    private DuplexFileTransport(String inputFileName, String outputFileName) {

        m_inputFileName = inputFileName;
        m_outputFileName = outputFileName;
    }

    /**
     * Returns a new instance of a duplex file transport.
     *
     * @param inputFileName The file used for reading.
     * @param outputFileName The file used for writing.
     * @return The duplex file transport instance.
     */
    public static TTransport newInstance(String inputFileName, String outputFileName) {
        // Null or empty names fail here with IllegalArgumentException, before any file is touched.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(inputFileName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFileName));

        return new DuplexFileTransport(inputFileName, outputFileName);
    }

    /**
     * Indicates whether the transport is open or not.
     *
     * @return True if the transport is open. otherwise false.
     */
    @Override
    public boolean isOpen() {

        // Open means both streams exist. After a half-finished open, this still reports closed.
        return m_inputStream != null
                && m_outputStream != null;
    }

    /**
     * Opens the transport. This will result in the opening of the input and
     * output file streams.
     *
     * @throws TTransportException Declared by the transport contract; a file
     * that cannot be opened results in a ClientDisconnectedException.
     */
    @Override
    public void open() throws TTransportException {

        // A second open() is a no-op with a warning; the streams are not reopened.
        if (this.isOpen()) {

            LOGGER.warn("Input streams are already open. Will not re-open them.");
            return;
        }

        try {
            m_inputStream = new FileInputStream(m_inputFileName);
        } catch (FileNotFoundException ex) {
            try {
                if (m_inputStream != null) {

                    m_inputStream.close();
                    m_inputStream = null;
                }
            } finally {

                // The finally always throws. A missing file is reported as a client disconnect,
                // not as a plain transport error.
                throw new ClientDisconnectedException("Client could not connect to the pipe: " + m_inputFileName, ex);
            }
        }

        try {
            m_outputStream = new FileOutputStream(m_outputFileName);
        } catch (FileNotFoundException ex) {
            try {
                // Releases the input stream opened just above, so a failed open leaves both
                // streams null.
                this.close();
            } finally {

                throw new ClientDisconnectedException("Client could not connect to the pipe: " + m_outputFileName, ex);
            }
        }
    }

    /**
     * Closes both the input and output file streams and sets the stream
     * references to null.
     */
    @Override
    public void close() {

        try {
            try {
                // The nested finally closes the output stream even if closing the input stream
                // throws.
                if (m_inputStream != null) {
                    m_inputStream.close();
                    m_inputStream = null;
                }
            } finally {

                if (m_outputStream != null) {
                    m_outputStream.close();
                    m_outputStream = null;
                }
            }
        } catch (IOException ex) {
            LOGGER.error("Error caught while closing the file streams: {}", ex);
        }
    }

    /**
     * Reads data from the input file stream.
     *
     * @param bytes The buffer to read data into.
     * @param offset The offset index of the buffer.
     * @param length The length of data to read.
     * @return The number of bytes read.
     * @throws TTransportException Thrown when an error occurs while reading
     * data from the stream.
     */
    @Override
    public int read(byte[] bytes, int offset, int length) throws TTransportException {
        try {
            // Requires a successful open() first. End of stream is passed through as -1 from
            // FileInputStream.
            return m_inputStream.read(bytes, offset, length);
        } catch (IOException ex) {
            throw new TTransportException(ex);
        }
    }

    /**
     * Writes data to the output file stream.
     *
     * @param bytes The data to write.
     * @param index The offset index of the bytes.
     * @param count The length of data to write.
     * @throws TTransportException Thrown when an error occurs while writing
     * data to the streams.
     */
    @Override
    public void write(byte[] bytes, int index, int count) throws TTransportException {
        try {
            m_outputStream.write(bytes, index, count);
        } catch (IOException e) {
            // After a failed write both streams are closed, so isOpen() reports false.
            close();
            throw new TTransportException(e);
        }

    }

    /**
     * Flushes the output stream.
     *
     * @throws TTransportException Declared by the transport contract; flush
     * errors are rethrown as a RuntimeException.
     */
    @Override
    public void flush() throws TTransportException {
        try {
            m_outputStream.flush();
        } catch (IOException ex) {
            close();
            // Unlike read and write, a flush failure is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public TConfiguration getConfiguration() {
        return new TConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) {
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) {
    }
}
