package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

/**
 * This class constructs a status object when given the results of a TCP connection attempt. It
 * returns an Active status if the connection succeeded, or a Down status if it failed.
 */
public final class TcpStatusFactory extends StatusFactoryBase
  implements IStatusFactory<TcpStatusContext, ServiceInstanceStatus>
{
  @Override
  public ServiceInstanceStatus createStatus(TcpStatusContext context, Exception exception)
  {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
    // Unlike the search factories, this reads the context even when an exception is given. Callers
    // must always pass a real host and port.
    if (exception != null)
    {
      logError(String.format("Connection error to %s: %d", context.getHost(), context.getPort()), exception);
      statusBld.withDetailMessage(exception.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN);
      return statusBld.build();
    }

    // A refused connection with no exception is logged as an error and yields DOWN, but carries no
    // detail message.
    if (context.connected())
    {
      getLogger().debug("Successful connection on {}: {}", context.getHost(), context.getPort());
      statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
    }
    else
    {
      logError(String.format("Unsuccessful connection on %s: %d", context.getHost(), context.getPort()), null);
      statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
    }

    return statusBld.build();
  }
}
