package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.status.FileStoreStatus;

/**
 * The context used to hold the status of the file store
 * running on a host.
 */
public final class FileStoreStatusContext
{
    private final String m_host;
    private final int m_port;
    private final FileStoreStatus m_fileStoreStatus;

    /**
     * Construct a new {@link FileStoreStatusContext}
     *
     * @param host the host which is running the file store
     * @param port the port of the host of the file store
     * @param fileStoreStatus the {@link FileStoreStatus} of the
     *        file store
     */
    public FileStoreStatusContext(String host, int port, FileStoreStatus fileStoreStatus)
    {
        // Only the host is checked for null. The port is stored without a range check, and the
        // file store status may be null, so callers of getFileStoreStatus must handle null.
        Preconditions.checkNotNull(host);

        m_host = host;
        m_port = port;
        m_fileStoreStatus = fileStoreStatus;
    }

    /**
     * Get the host of the file store
     *
     * @return the host
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Get the port of the file store
     *
     * @return the port running the file store
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Get the current status of the file store.
     *
     * @return the status of the file store
     */
    public FileStoreStatus getFileStoreStatus()
    {
        return m_fileStoreStatus;
    }
}
