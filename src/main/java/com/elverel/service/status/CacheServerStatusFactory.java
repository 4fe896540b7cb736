/*
 * Turns a cache server ping result into a ServiceInstanceStatus, with the reply as the detail
 * code. A thrown exception, or a null or empty reply, gives DOWN. PONG gives ACTIVE, and any other
 * reply gives STATUS_UNAVAILABLE.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

final public class CacheServerStatusFactory extends StatusFactoryBase
    implements IStatusFactory<CacheServerStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(CacheServerStatusContext context, Exception exception)
    {
        // The detail code is set before any branch, so every outcome carries the reply, which is
        // null after a failed ping.
        ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder
            .newInstance()
            .withDetailCode(context.getCode());

        if (exception != null)
        {
            logError("Failed to get status from CacheServer.",
                                     exception);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
                            .withDetailMessage(exception.getMessage())
                            .build();
        }

        // Order matters here: PONG is non-empty too, so it must be matched before the next branch.
        if (context.responded())
        {
            getLogger().debug(
                "Ping was successful.");
            statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
        }
        else if (context.getCode() != null && !context.getCode().isEmpty())
        {
            logError(String.format("Unexpected response after ping: %s",
                                                   context.getCode()),
                                     null);
            statusBld.withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE);
        }
        else
        {
            logError("No status response after ping.", null);
            statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
        }
        return statusBld.build();
    }
}
