/*
 * Polls a file store status service over one lazily opened, reused connection and hands the result
 * to a status factory. The connection lives in m_conn, guarded by m_connectionLock. It is created
 * on first use or after a reset. It is closed and cleared whenever a poll fails or the node
 * reports DOWN or STATUS_NOT_AVAILABLE, so the next poll reconnects.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.status.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.FileStoreStatus;
import com.elverel.tdfs.filestore.status.IClientStatusConnection;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving the status of filestore
 *
 */
public class FileStoreStatusMonitor<StatusType> implements IStatusMonitor<StatusType> {

  private static Logger s_logger = LoggerFactory.getLogger(FileStoreStatusMonitor.class);

  private final IStatusFactory<FileStoreStatusContext, StatusType> m_statusFactory;
  private final BiFunction<String, Integer, IClientStatusConnection> m_connectionFactory;
  private final String m_host;
  private final int m_port;
  private IClientStatusConnection m_conn;
  private Object m_connectionLock = new Object();


  public FileStoreStatusMonitor(IStatusFactory<FileStoreStatusContext, StatusType> statusFactory,
                                BiFunction<String, Integer, IClientStatusConnection> connectionFactory, String host, int port) {

    Preconditions.checkNotNull(statusFactory);
    m_statusFactory = statusFactory;
    m_connectionFactory = connectionFactory;
    m_host = host;
    m_port = port;
  }

  @Override
  public StatusType getStatus() {
    try {
      FileStoreStatus fileStoreStatus;
      // The lock covers both opening and querying, so concurrent polls share one connection and
      // never race to create two.
      synchronized (m_connectionLock) {
        IClientStatusConnection conn = getConnection();
        fileStoreStatus = conn.getFileStoreStatus();
      }

      if (fileStoreStatus.getState() == FileStoreNodeState.DOWN || fileStoreStatus.getState() == FileStoreNodeState.STATUS_NOT_AVAILABLE) {
        //Close this connection so a new one is used on next poll
        cleanUpConnection();
      }

      return m_statusFactory.createStatus(new FileStoreStatusContext(m_host, m_port, fileStoreStatus), null);
    }
    catch (Exception e) {
      cleanUpConnection();
      return m_statusFactory.createStatus(new FileStoreStatusContext(m_host, m_port, null), e);
    }

  }

  private void cleanUpConnection() {
    synchronized(m_connectionLock) {
      if (m_conn != null) {
        try {
          m_conn.close();
        }
        catch (Exception e) {
          //ignore, we were most likely closing a dead connection
        }
        m_conn = null;
      }
    }

  }

  /**
   * Not synchronized itself, so callers must hold m_connectionLock, as getStatus does, because it
   * reads and assigns m_conn.
   */
  protected IClientStatusConnection getConnection() {
    if (m_conn == null) {
      s_logger.debug(String.format("Trying a new connection to filestore status service at %s:%d", m_host, m_port));
      m_conn = m_connectionFactory.apply(m_host, m_port);
    }
    return m_conn;
  }

}
