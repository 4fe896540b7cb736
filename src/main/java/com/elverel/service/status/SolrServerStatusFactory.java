/*
 * Maps a Solr check result to a ServiceInstanceStatus, sorting failures by exception type. Without
 * an exception, the ping flag decides between ACTIVE and DOWN. A SolrServerException means DOWN, a
 * RemoteSolrException means STATUS_UNAVAILABLE, and any other exception also gives
 * STATUS_UNAVAILABLE with its message in the detail.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SolrServerStatusFactory  extends StatusFactoryBase
  implements IStatusFactory<SearchServerStatusContext, ServiceInstanceStatus>
{
  private static final Logger S_LOGGER = LoggerFactory.getLogger(SolrServerStatusFactory.class);
  @Override
  public ServiceInstanceStatus createStatus(SearchServerStatusContext context, Exception exception)
  {
    ServiceInstanceStatusBuilder statusBuilder = ServiceInstanceStatusBuilder.newInstance();
    if (exception == null)
    {
      statusBuilder.withProcessStatus(context.getResponse() ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN);
    }
    else
    {
      // For the two Solr exception types the message goes only to trace logging, and the detail is
      // fixed text.
      if (exception instanceof SolrServerException)
      {
        S_LOGGER.trace(exception.getMessage());
        statusBuilder.withProcessStatus(ServiceProcessStatus.DOWN)
                     .withDetailMessage("server is shutdown");
      }
      else if (exception instanceof BaseHttpSolrClient.RemoteSolrException)
      {
        S_LOGGER.trace(exception.getMessage());
        statusBuilder.withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                     .withDetailMessage("SOLR is up but core status is unavailable");
      }
      else
      {
        // e.g. an exception with message "timeout" gives "error getting status: timeout".
        statusBuilder.withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                     .withDetailMessage("error getting status: " + exception.getMessage());
      }
    }

    return statusBuilder.build();
  }
}
