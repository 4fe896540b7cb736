package com.elverel.service.status;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * A factory that queries the state of jappl microservices using Tomcat Manager status responses.
 */
public final class HttpMicroserviceStatusFactory extends StatusFactoryBase implements IStatusFactory<HttpStatusContext, ServiceInstanceStatus> {
  // Maps microservice name to Microservice enum key.
  private Map<String, String> m_microserviceNames;

  /**
   * @param microserviceNames a map from Tomcat Manager names (e.g. "jappl-backgrounder") to microservices (e.g. "BACKGROUNDER")
   */
  public HttpMicroserviceStatusFactory(Map<String, String> microserviceNames) {
    Preconditions.checkNotNull(microserviceNames);
    m_microserviceNames = microserviceNames;
  }

  @Override
  public ServiceInstanceStatus createStatus(HttpStatusContext context, Exception exception) {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();

    // The context must not be null, even when an exception is passed. HttpStatusContext guarantees
    // a non-null URL.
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
    getLogger().debug(String.format("HTTP %d from %s", statusCode, context.getURL().toString()));
    // Set before the branch, so both the error result and the parsed result carry the HTTP code.
    statusBld.withDetailCode(Integer.toString(statusCode));

    // Only 4xx and 5xx count as failures. Every lower code falls through to parsing the body.
    if (statusCode >= 400) {
      String message = String.format("Unexpected HTTP error response from tomcat manager (%d): %s", statusCode, statusLine.getReasonPhrase());
      logError(message, null);
      return statusBld
        .withDetailMessage(message)
        .withProcessStatus(ServiceProcessStatus.DOWN)
        .build();
    } else {
      String responseString;
      try {
        responseString = EntityUtils.toString(context.getResponse().getEntity(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        logError("Exception reading response from tomcat manager", e);
        return statusBld
          .withDetailMessage("Could not read response from tomcat manager")
          .withProcessStatus(ServiceProcessStatus.DOWN)
          .build();
      }

      getLogger().debug("Deployed microservices: " + String.join(",", m_microserviceNames.keySet()));
      ServiceInstanceStatus status = buildDetailedStatus(statusBld, responseString);
      // DEGRADED also triggers this, and the whole manager response is logged.
      if (!status.getProcessStatus().equals(ServiceProcessStatus.ACTIVE)) {
        String message = "Some microservices are not running. Tomcat Manager response:\n" + responseString;
        logError(message, null);
      }
      return status;
    }
  }

  /**
   * This parses the server response and updates status based on whether jappl modules are running.  It then determines the following:
   * - If at least one module is running and at least one module is stopped, then the status is set to DEGRADED.
   * - If no modules is running, then the status is set to DOWN.
   * - If all modules are running, then the status is set to ACTIVE.
   *
   * Typical tomcat manager response at https:// server:port/manager/text:
   *
   * OK - Listed applications for virtual host localhost
   *   ${CATALINA_HOME}/webapps:
   *   /jappl-common:running:0:/opt/tableau/data/vizql-compute/rate-limit/10 requests/s,/opt/tableau/data/vizql-compute/rate-limit/10 requests/s,/opt/tableau/data/vizql-compute/rate-limit/3 requests/s
   *   /jappl-sessions:stopped:0:
   *   ...
   *
   */
  @VisibleForTesting
  ServiceInstanceStatus buildDetailedStatus(ServiceInstanceStatusBuilder statusBld, String managerResponse) {
    // Keyed by the mapped value. If two names map to the same value, the one visited later wins,
    // and HashMap iteration order is not fixed.
    Map<String, ServiceProcessStatus> microservices = new HashMap<>();
    boolean someRunning = false;
    boolean someStopped = false;
    for (String microservice : m_microserviceNames.keySet()) {
      if (isMicroServiceRunning(microservice, managerResponse)) {
        someRunning = true;
        microservices.put(m_microserviceNames.get(microservice), ServiceProcessStatus.ACTIVE);
      } else {
        someStopped = true;
        microservices.put(m_microserviceNames.get(microservice), ServiceProcessStatus.DOWN);
      }
    }

    // Example: three services with one stopped gives DEGRADED; all stopped gives DOWN. An empty
    // name map sets neither flag and reports ACTIVE.
    ServiceProcessStatus status = someRunning && someStopped ? ServiceProcessStatus.DEGRADED :
      someStopped ? ServiceProcessStatus.DOWN : ServiceProcessStatus.ACTIVE;

    return statusBld
      .withProcessStatus(status)
      .withMicroservices(microservices)
      .build();
  }

  private boolean isMicroServiceRunning(String microservice, String managerResponse) {
    String running = "/" + microservice + ":running";
    // Whitespace is stripped from the response only, so "/name: running" still matches, but a
    // configured name containing whitespace never does.
    return managerResponse.replaceAll("\\s+", "").contains(running);
  }
}
