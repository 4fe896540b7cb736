/*
 * Maps a ZooKeeper ruok probe result onto a ServiceInstanceStatus. An exception yields DOWN with
 * the exception message as detail. Otherwise the trimmed reply decides between ACTIVE and DOWN and
 * is kept as the detail code.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

/**
 * Status factory which creates a {@link ServiceInstanceStatus} from a ZooKeeper
 * status request.
 */
public final class ZooKeeperStatusFactory extends StatusFactoryBase
                                          implements IStatusFactory<ZooKeeperStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(ZooKeeperStatusContext context, Exception exception)
    {
        ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();

        if (exception != null)
        {
            logError("Exception from ZooKeeper ruok", exception);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
                            .withDetailMessage(exception.getMessage())
                            .build();
        }

        String response = context.getResponse();

        // A null response skips logging and, since equalsIgnoreCase returns false for a null
        // argument, ends as DOWN with a null detail code.
        if (response != null)
        {
            response = response.trim();
            if ("imok".equalsIgnoreCase(response))
            {
                getLogger().debug("Response from ZooKeeper was imok");
            }
            else
            {
                getLogger().warn("Response from ZooKeeper was NOT imok: {}",response);
            }
        }

        // The comparison ignores case and surrounding whitespace, so " IMOK\n" gives ACTIVE with
        // detail code "IMOK", while any other text, such as "err", gives DOWN.
        return statusBld.withProcessStatus("imok".equalsIgnoreCase(response)
                                           ? ServiceProcessStatus.ACTIVE
                                           : ServiceProcessStatus.DOWN)
                        .withDetailCode(response)
                        .build();
    }
}
