/*
 * Carries a search server's host, port and ping result to a status factory. The private
 * constructor means every instance is built through the three-argument one.
 */
package com.elverel.service.status;

public final class SearchServerStatusContext
{
  private String m_host;
  private int m_port;
  private boolean m_response;

  private SearchServerStatusContext()
  {
    //  not usable
  }
  
  public SearchServerStatusContext(String host, int port, boolean response)
  {
    m_host = host;
    m_port = port;
    m_response = response;
  }

  public String getHost()
  {
    return m_host;
  }

  public int getPort()
  {
    return m_port;
  }

  public boolean getResponse()
  {
   return m_response;
  }
}
