package com.elverel.service.status;

import com.google.common.base.Preconditions;

/**
 * Simple class to pass information about a TCP connection to the IStatusFactory.
 */
public final class TcpStatusContext
{
  private final String m_host;
  private final int m_port;
  private boolean m_connected;

  public TcpStatusContext(String host, int port, boolean connected)
  {
    // A null host throws NullPointerException here, so factories can format the host without a
    // null check.
    Preconditions.checkNotNull(host);
    m_host = host;
    m_port = port;
    m_connected = connected;
  }

  public String getHost()
  {
    return m_host;
  }

  public int getPort()
  {
    return m_port;
  }

  public boolean connected()
  {
    return m_connected;
  }
}
