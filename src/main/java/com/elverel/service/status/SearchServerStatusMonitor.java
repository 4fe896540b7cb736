/*
 * Reports a Solr server as available only if every core on it answers a ping with status OK.
 * getStatus lists the cores with a CoreAdmin STATUS request, pings each one through its own
 * client, and passes host, port and the combined result to the factory. Any exception instead
 * gives the factory a context with null host, port 0 and false. Every client is created per call
 * and closed by try-with-resources. The static setupClientForSSL and isHttps only delegate to
 * SolrClientSslUtil.
 */
package com.elverel.service.status;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.solr.clientauth.SecureHttpSolrClient;
import com.elverel.solr.clientauth.SolrClientSslUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SearchServerStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
  private static Logger s_logger = LoggerFactory.getLogger(SearchServerStatusMonitor.class);
  private final IStatusFactory<SearchServerStatusContext, StatusType> m_factory;
  private final String m_host;
  private final int m_port;
  private final String m_username;
  private final String m_password;
  private final boolean m_useHttps;
  
  public SearchServerStatusMonitor(IStatusFactory<SearchServerStatusContext, StatusType> factory, String host, int port)
  { this(factory, host, port, null, null, false); }

  public SearchServerStatusMonitor(IStatusFactory<SearchServerStatusContext, StatusType> factory, 
                                   String host, int port, String username, String password, boolean useHttps)
  {
    m_factory = factory;
    m_host = host;
    m_port = port;
    m_username = username;
    m_password = password;
    m_useHttps = useHttps;
  }
  
  @Override
  public StatusType getStatus()
  {
    try
    {
      // return core status (PING) in response instead of server status (/SOLR/ADMIN/CORES)
      final boolean response = pingAllCores();
      SearchServerStatusContext context = new SearchServerStatusContext(m_host, m_port, response);
      return m_factory.createStatus(context, null);
    }
    catch (Exception exception)
    {
      // Factories handling an exception cannot rely on host or port from this context.
      return m_factory.createStatus(new SearchServerStatusContext(null, 0, false), exception);
    }

  }
  
  /*
   * Ping all cores on the server. Return true if every core responds OK to a ping. 
   */
  private boolean pingAllCores() throws IOException, SolrServerException
  {
    // Require all cores to be available in order to consider the server active.

    boolean allCoresAvailable = true;
    // A server with no cores skips the loop and counts as available.
    for (String nameOfCore : getNamesOfCores())
    {
      try (SolrClient client = getSolrClient(nameOfCore))
      {
        // The first failing core ends the loop. A ping that throws is not treated as false; it
        // propagates to getStatus.
        if (!ping(client))
        {
          s_logger.info(String.format("Non OK response from core [%s] on server [%s:%d].", nameOfCore, m_host, m_port));
          allCoresAvailable = false;
          break;
        }
      }

    }
    return allCoresAvailable;
  }

  /*
   * Find the name of all of the cores on the server.
   */
  @VisibleForTesting
  Collection<String> getNamesOfCores() throws SolrServerException, IOException
  {
    // Uses the client built with a null core name.
    try (final SolrClient client = getSolrClient())
    {
      final CoreAdminRequest coreAdminRequest = new CoreAdminRequest();
      coreAdminRequest.setAction(CoreAdminParams.CoreAdminAction.STATUS);
      final CoreAdminResponse coreAdminResponse = coreAdminRequest.process(client);

      // get names of cores out of CoreAdminResponse
      final NamedList<NamedList<Object>> namedList = coreAdminResponse.getCoreStatus();
      // The HashSet drops duplicate names and keeps no order, so cores are pinged in no fixed
      // order.
      final Collection<String> namesOfCores = new HashSet<>();
      for (int i = 0; i < namedList.size(); i++)
      {
        namesOfCores.add(namedList.getName(i));
      }
      s_logger.debug(String.format("Found cores %s on server [%s:%d].", namesOfCores, m_host, m_port));
      return namesOfCores;
    }
  }

  @VisibleForTesting
  SolrClient getSolrClient()
  { return getSolrClient(null); }

  @VisibleForTesting
  SolrClient getSolrClient(final String nameOfCore)
  {
    // Every client shares these settings; only the core name varies.
    SecureHttpSolrClient.Builder builder = new SecureHttpSolrClient.Builder().withHost(m_host).withPort(m_port)
                                   .withCore(nameOfCore).withSSL(m_useHttps)
                                   .withUsername(m_username)
                                   .withPassword(m_password);
    return builder.build();
  }

  public static boolean ping(final SolrClient client) throws IOException, SolrServerException
  {
    final SolrPingResponse response = client.ping();
    // The status value must equal "OK" exactly; any other value, e.g. "FAIL", counts the core as
    // unavailable.
    if (!response.getResponse().get("status").equals("OK"))
    { return false; }
    return true;
  }

  public static void setupClientForSSL(String trustStorePath, String searchServerTrustStorePassword)
  { SolrClientSslUtil.setupClientForSSL(trustStorePath, searchServerTrustStorePassword); }

  public static boolean isHttps(boolean isSolrUpgrade, boolean isSolrSSL)
  { return SolrClientSslUtil.isHttps(isSolrUpgrade, isSolrSSL); }
}
