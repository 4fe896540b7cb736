package com.elverel.service.thrift.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.elverel.jna.Kernel32Ext;
import com.elverel.service.thrift.ConnectableTransport;
import com.elverel.service.thrift.exceptions.ClientDisconnectedException;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named pipe Thrift transport implementation for Windows platform.
 */
public class Win32NamedPipeTransport extends ConnectableTransport {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(Win32NamedPipeTransport.class);

    static final Kernel32Ext KERNEL_32 = Kernel32Ext.INSTANCE;

    static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    /**
     * Used to identify the direction of a pipe.
     */
    public enum PipeDirection {
        INPUT,
        OUTPUT,
        DUPLEX
    }

    private final String m_pipeName;
    private final PipeDirection m_direction;
    private final int m_bufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * m_pipeOpen means m_handle holds a live handle, and m_pipeConnected means a client is
     * attached. close() clears both.
     */
    private WinNT.HANDLE m_handle;
    private boolean m_pipeOpen = false;
    private boolean m_pipeConnected = false;

    public Win32NamedPipeTransport(String pipeName, PipeDirection direction) {
        m_pipeName = pipeName;
        m_direction = direction;
    }

    /**
     * Wraps a duplex pipe instance that a server created and a client connected to.
     */
    public Win32NamedPipeTransport(WinNT.HANDLE handle, String pipeName) {
        // Starts open and connected, so close() both disconnects and closes the handle.
        m_pipeName = pipeName;
        m_direction = PipeDirection.DUPLEX;
        m_handle = handle;
        m_pipeOpen = true;
        m_pipeConnected = true;
    }

    private WinNT.HANDLE getHandle() {
        return m_handle;
    }

    @Override
    public boolean isOpen() {
        return m_pipeOpen;
    }

    @Override
    public boolean isConnected() {
        return m_pipeConnected;
    }

    @Override
    public void open() throws TTransportException {
        // Does nothing if already open, so repeated calls keep the existing handle.
        if (!m_pipeOpen) {
            m_handle = null;
            m_handle = KERNEL_32.CreateNamedPipe(
                m_pipeName,
                m_direction == PipeDirection.INPUT ? WinBase.PIPE_ACCESS_INBOUND
                    : m_direction == PipeDirection.OUTPUT ? WinBase.PIPE_ACCESS_OUTBOUND : WinBase.PIPE_ACCESS_DUPLEX,
                // Byte mode, blocking, remote clients rejected
                WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_REJECT_REMOTE_CLIENTS,
                WinBase.PIPE_UNLIMITED_INSTANCES,
                m_bufferSize,
                m_bufferSize,
                0,
                null /* attributes */);
            // Captured right after the call, before the logger can overwrite the last error.
            int errorCode = Native.getLastError();

            if (WinBase.INVALID_HANDLE_VALUE == m_handle || null == m_handle) {
                LOGGER.warn("Null or invalid handle during open operation on named pipe: {}. Error code: {}",
                    m_pipeName, errorCode);
                m_handle = null;
                throw new Win32Exception(errorCode);
            }

            // Any non-zero last error counts as failure, even with a valid handle. The handle is
            // closed first so it does not leak.
            if (errorCode != 0) {
                LOGGER.warn("Error {} during open operation on named pipe: {}", errorCode, m_pipeName);
                KERNEL_32.CloseHandle(m_handle);
                m_handle = null;
                throw new Win32Exception(errorCode);
            }
            m_pipeOpen = true;
        }
    }

    @Override
    public void close() {
        // Disconnect runs first; the finally block closes the handle even if disconnect throws.
        try {
            disconnect();
        } finally {
            if (m_pipeOpen) {
                LOGGER.debug("Closing named pipe: {}", m_pipeName);
                if (!KERNEL_32.CloseHandle(m_handle)) {
                    int errorCode = Native.getLastError();
                    // An invalid handle error is tolerated so that the pipe can still be marked closed;
                    // any other error is reported.
                    if (errorCode != WinError.ERROR_INVALID_HANDLE) {
                        LOGGER.error("Error {} during close operation on named pipe: {}", errorCode, m_pipeName);
                        // State is cleared before throwing, so a second close() does not try the
                        // same handle again.
                        m_handle = null;
                        m_pipeOpen = false;
                        throw new Win32Exception(errorCode);
                    }
                }
                m_handle = null;
                m_pipeOpen = false;
                LOGGER.debug("Done closing named pipe: {}", m_pipeName);
            }
        }
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws TTransportException {
        // Both INPUT and DUPLEX pipes may read.
        if (m_direction == PipeDirection.OUTPUT) {
            throw new TTransportException("Read operation called for a non-input named pipe");
        }
        // ReadFile fills a temporary array from index 0; only the bytes actually read are copied
        // into the caller's array at offset.
        byte[] buffer = new byte[length];
        IntByReference bytesRead = new IntByReference(0);
        if (!KERNEL_32.ReadFile(getHandle(), buffer, length, bytesRead, null /* overlapped */)) {
            int errorCode = Native.getLastError();
            // Client disconnected errors:
            //  ERROR_BROKEN_PIPE - The other end of a pipe has been closed
            //  ERROR_NO_DATA - The pipe has been ended on the client side
            //  ERROR_PIPE_NOT_CONNECTED - The pipe was closed on the client side
            if (errorCode == WinError.ERROR_BROKEN_PIPE ||
                errorCode == WinError.ERROR_NO_DATA ||
                errorCode == WinError.ERROR_PIPE_NOT_CONNECTED) {
                // A separate exception type lets callers tell a client hang-up apart from other
                // pipe errors.
                throw new ClientDisconnectedException(
                    "Client disconnected unexpectedly during a read operation",
                    new Win32Exception(errorCode));
            } else if (errorCode != 0) {
                LOGGER.warn("Error {} during read operation on named pipe: {}", errorCode, m_pipeName);
                throw new Win32Exception(errorCode);
            }
        }
        System.arraycopy(buffer, 0, bytes, offset, bytesRead.getValue());
        return bytesRead.getValue();
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws TTransportException, Win32Exception {
        if (m_direction == PipeDirection.INPUT) {
            throw new TTransportException("Write operation called for a non-output named pipe");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        IntByReference bytesWritten = new IntByReference();
        // WriteFile may write fewer bytes than asked, so the loop repeats until the whole range is
        // sent. The buffer position tracks progress from offset. With offset 10 and length 100, a
        // first write of 60 bytes moves it to 70 and leaves 40, so the next chunk is bytes 70 to
        // 109. With length 0 the body still runs once and writes an empty chunk.
        int bytesRemainingToWrite = length;
        do {
            // Write only the bytes not yet written
            int position = buffer.position();
            byte[] chunk = Arrays.copyOfRange(bytes, position, position + bytesRemainingToWrite);
            if (!KERNEL_32.WriteFile(getHandle(), chunk, bytesRemainingToWrite, bytesWritten, null /* overlapped */)) {
                int errorCode = Native.getLastError();
                // Client disconnected error:
                //  ERROR_NO_DATA - The pipe is being closed
                if (errorCode == WinError.ERROR_NO_DATA) {
                    throw new ClientDisconnectedException(
                        "Client disconnected before or during a write operation",
                        new Win32Exception(errorCode));
                } else if (errorCode != 0) {
                    LOGGER.warn("Error {} during write operation on named pipe: {}", errorCode, m_pipeName);
                    throw new Win32Exception(errorCode);
                }
            }
            bytesRemainingToWrite -= bytesWritten.getValue();
            buffer.position(buffer.position() + bytesWritten.getValue());
        } while (bytesRemainingToWrite > 0);
    }

    @Override
    public void flush() throws TTransportException {
        // On a pipe this blocks until the client has read everything written.
        if (!KERNEL_32.FlushFileBuffers(m_handle)) {
            int errorCode = Native.getLastError();
            LOGGER.warn("Error {} during flush operation on named pipe: {}", errorCode, m_pipeName);
            throw new Win32Exception(errorCode);
        }
    }

    @Override public void connect() {
        if (!KERNEL_32.ConnectNamedPipe(m_handle, null /* overlapped */)) {
            int errorCode = Native.getLastError();
            /*
             * ERROR_PIPE_CONNECTED is informational. It is returned to us if a new client connects to
             * the socket after the most recent disconnection but before we are called to wait for a connection.
             * Since that scenario is entirely normal, we should proceed without an error.
             */
            if (errorCode != WinError.ERROR_PIPE_CONNECTED) {
                LOGGER.warn("Error {} during connect operation on named pipe: {}", errorCode, m_pipeName);
                throw new Win32Exception(errorCode);
            }
        }
        m_pipeConnected = true;
    }

    @Override public void disconnect() {
        if (m_pipeConnected) {
            LOGGER.debug("Disconnecting named pipe");
            if (!KERNEL_32.DisconnectNamedPipe(m_handle)) {
                int errorCode = Native.getLastError();
                /*
                 * An invalid handle means the pipe is no longer usable, so it gets closed.
                 * ERROR_PIPE_NOT_CONNECTED is informational and we proceed without an error.
                 * Other disconnect errors are unexpected.
                 */
                if (errorCode == WinError.ERROR_INVALID_HANDLE) {
                    // Cleared before close(), whose own disconnect() call would otherwise come
                    // back here.
                    m_pipeConnected = false;
                    close();
                } else if (errorCode != WinError.ERROR_PIPE_NOT_CONNECTED) {
                    LOGGER.warn("Error {} during disconnect operation on named pipe: {}", errorCode, m_pipeName);
                    // Cleared before throwing so a later close() still releases the handle.
                    m_pipeConnected = false;
                    throw new Win32Exception(errorCode);
                }
            }
            m_pipeConnected = false;
        }
    }

    @Override public String getName() {
        return m_pipeName;
    }
}
