/*
 * Reduces an HTTP probe to a ServiceInstanceStatus from the status code alone. A connection
 * exception or missing response is DOWN, a code of 400 or more is DOWN with a logged message, and
 * anything lower is ACTIVE. The body is never read.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import org.apache.http.StatusLine;

public final class HttpStatusFactory extends StatusFactoryBase implements IStatusFactory<HttpStatusContext, ServiceInstanceStatus> {
  public HttpStatusFactory() {
  }

  @Override
  public ServiceInstanceStatus createStatus(HttpStatusContext context, Exception exception) {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();

    // The context must not be null, because its URL is read before the exception check.
    String url = context.getURL().toString();

    // Status monitor throws IOException on certain types of connection errors, HTTP error codes do not generate exception.
    if (exception != null) {
      String message = String.format("IOException connecting to HTTP server at %s", url);
      logError(message, exception);
      return statusBld
        .withDetailMessage(exception.getMessage())
        .withProcessStatus(ServiceProcessStatus.DOWN)
        .build();
    }

    if (context.getResponse() == null) {
      logError("No HTTP response", null);
      return statusBld
        .withProcessStatus(ServiceProcessStatus.DOWN)
        .build();
    }

    StatusLine statusLine = context.getResponse().getStatusLine();
    int statusCode = statusLine.getStatusCode();
    getLogger().debug("HTTP {} from {}", statusCode, context.getURL());
    // Set before the branch, so both outcomes carry the code. Example: 302 gives ACTIVE with code
    // "302", and 503 gives DOWN with code "503" and a message holding the reason phrase.
    statusBld.withDetailCode(Integer.toString(statusCode));

    if (statusCode >= 400) {
      String message = String.format("Unexpected HTTP error response (%d): %s", statusCode, statusLine.getReasonPhrase());
      logError(message, null);
      statusBld
        .withDetailMessage(message)
        .withProcessStatus(ServiceProcessStatus.DOWN);
    } else {
      statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
    }

    return statusBld.build();
  }
}
