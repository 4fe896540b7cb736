package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

public final class SearchServerStatusFactory extends StatusFactoryBase
  implements IStatusFactory<SearchServerStatusContext, ServiceInstanceStatus>
{
  @Override
  public ServiceInstanceStatus createStatus(SearchServerStatusContext context, Exception exception)
  {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
    // An exception always yields DOWN and the context is not read. On failure it is the
    // placeholder with a null host.
    if (exception != null)
    {
      // with an exception we are going to assume the server is down
      statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
               .withDetailMessage(exception.getMessage());
    }
    else
    {
      // PING should return true if the service is running
      // False if not
      statusBld.withProcessStatus(context.getResponse() ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN);
    }
    return statusBld.build();
  }
}
