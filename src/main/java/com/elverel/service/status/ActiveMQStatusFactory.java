/*
 * Turns the outcome of one ActiveMQ admin-page request into a ServiceInstanceStatus. An exception
 * passed in means the request itself failed, and the result is DOWN. Otherwise the HTTP status
 * code decides: 401 counts as ACTIVE, and any other code gives DOWN with the reason phrase. A
 * missing context or response also gives DOWN.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ActiveMQStatusFactory extends StatusFactoryBase
    implements IStatusFactory<ActiveMQStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(ActiveMQStatusContext context, Exception exception)
    {
        ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        // If the builder cannot be created, the caller gets null rather than a status, so callers
        // of createStatus must allow for a null return.
        if (statusBld == null)
        {
            logError("Failed to create status object. Unable to return service status", null);
            return null;
        }

        // The exception is checked before the context because the monitor passes one only when the
        // request threw, and in that case the response is null.
        if (exception != null)
        {
            // failed to connect to ActiveMQ server.
            logError("Failed to connect to ActiveMQ server", exception);
            statusBld.withDetailMessage(exception.getMessage())
                     .withProcessStatus(ServiceProcessStatus.DOWN);
        }
        else if (context != null && context.getResponse() != null)
        {
            try
            {
                StatusLine statusLine = context.getResponse().getStatusLine();
                // The numeric code becomes the detail code for every answered request before the
                // branch below picks the process status.
                int statusCode = statusLine.getStatusCode(); 
                String strStatusCode = Integer.toString(statusCode);
                statusBld.withDetailCode(strStatusCode);
                // 401 is the response of ActiveMQ harmless unauthorized connection.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED)
                {
                    statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
                }
                else
                {
                    logError("Not connected to ActiveMQ server. Status code: " + strStatusCode, null);
                    statusBld.withDetailMessage(statusLine.getReasonPhrase())
                             .withProcessStatus(ServiceProcessStatus.DOWN);
                }
            }
            catch (Exception e)
            {
                // Any runtime failure while reading the status line, such as a null status line,
                // becomes DOWN with that exception's message instead of escaping to the monitor.
                logError("Failed to parse connection status", e);
                statusBld.withDetailMessage(e.getMessage())
                         .withProcessStatus(ServiceProcessStatus.DOWN);
            }
        }
        else
        {
            // Reached when there is no exception but the context or its response is null, so there
            // is no detail code or message to report.
            logError("No HTTP response", null);
            statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
        }

        return statusBld.build();
    }
}
