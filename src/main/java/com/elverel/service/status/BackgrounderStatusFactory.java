/*
 * Maps the outcome of one backgrounder HTTP probe to a ServiceInstanceStatus. A request exception
 * or a missing response gives DOWN at once. Otherwise the body text is taken as the detail message
 * and the status code as the detail code. Any code of 400 or more gives DOWN with a formatted
 * error message, and anything below gives ACTIVE.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public final class BackgrounderStatusFactory extends StatusFactoryBase
    implements IStatusFactory<BackgrounderStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(BackgrounderStatusContext context, Exception exception)
    {
        ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        // Both the context and its URL are dereferenced before any other check; the context
        // constructor already rejects a null URL.
        String url = context.getURL().toString();
        if (exception != null)
        {
            String message = String.format("IOException connecting to HTTP server at %s", url);
            logError(message, exception);
            return statusBld.withDetailMessage(exception.getMessage())
                            .withProcessStatus(ServiceProcessStatus.DOWN)
                            .build();
        }

        if (context.getResponse() == null)
        {
            logError("No HTTP response", null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).build();
        }

        HttpResponse response = context.getResponse();
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        int statusCode = statusLine.getStatusCode();
        try
        {
            // The whole body is read as UTF-8 text. A failure here only loses the detail message
            // and does not change the process status.
            String body = EntityUtils.toString(entity, "UTF-8");
            statusBld.withDetailMessage(body);
        }
        catch (Exception e)
        {
            logError("Unable to get the detail message.", e);
        }

        getLogger().debug("HTTP {} from {}", statusCode, context.getURL());
        statusBld.withDetailCode(Integer.toString(statusCode));
        // Codes below 400, including 3xx redirects, count as ACTIVE. A 503 with reason "Service
        // Unavailable" gives DOWN with "Unexpected HTTP error response (503): Service
        // Unavailable".
        if (statusCode >= 400)
        {
            String message = String.format("Unexpected HTTP error response (%d): %s",
                                           statusCode,
                                           statusLine.getReasonPhrase());
            logError(message, null);
            statusBld.withDetailMessage(message).withProcessStatus(ServiceProcessStatus.DOWN);
        }
        else
        {
            statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
        }
        return statusBld.build();
    }
}
