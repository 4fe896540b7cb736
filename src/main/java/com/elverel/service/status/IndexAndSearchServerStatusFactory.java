/*
 * Turns the outcome of an HTTP cluster-health request into a ServiceInstanceStatus. createStatus
 * checks three things in order: a thrown exception, then a missing response, then the HTTP status
 * code. Codes 503 and 401 give PASSIVE, 200 gives ACTIVE with the body's "status" field in the
 * message, and any other code gives DOWN. The nested OpenSearchStatusInfo is the Jackson target
 * for the 200 body. The response's entity stream is read here, so it must still be open when
 * createStatus is called.
 */
package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class IndexAndSearchServerStatusFactory extends StatusFactoryBase
  implements IStatusFactory<IndexAndSearchServerStatusContext, ServiceInstanceStatus>
{

  @Override
  public ServiceInstanceStatus createStatus(IndexAndSearchServerStatusContext context, Exception exception)
  {
    ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
    // An exception from the request takes precedence over the context. Its message becomes the
    // detail message, and no detail code is set.
    if (exception != null)
    {
      logError("Failed to connect to OpenSearch server", exception);
      statusBld.withDetailMessage(exception.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN);
      return statusBld.build();
    }

    // Without an exception the context can still hold no response. That case is DOWN, with neither
    // a detail code nor a message.
    if (context.getResponse() == null)
    {
      logError("No HTTP response", null);
      return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).
              build();
    }

    StatusLine statusLine = context.getResponse().getStatusLine();
    int statusCode = statusLine.getStatusCode();
    getLogger().debug("Connect to OpenSearch server. HTTP status code: {}", statusCode);
    // Each branch below keeps the raw HTTP code as the detail code, e.g. "503".
    statusBld.withDetailCode(Integer.toString(statusCode));
    switch (statusCode)
    {
      // 503 and 401 mean the server answered but is not serving or refused the credentials. Both
      // map to PASSIVE, with the whole status line as the message.
      case HttpStatus.SC_SERVICE_UNAVAILABLE:
      case HttpStatus.SC_UNAUTHORIZED:
        return statusBld.withDetailMessage(statusLine.toString())
          .withProcessStatus(ServiceProcessStatus.PASSIVE)
          .build();

      case HttpStatus.SC_OK:
      {
        // ACTIVE is set before parsing, and a read or parse failure in the catch below overwrites
        // it with DOWN.
        statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
        //   Parse the health check result:
        try ( BufferedReader in = new BufferedReader(new InputStreamReader(context.getResponse().getEntity().getContent())))
        {
          String inputLine;
          StringBuffer response = new StringBuffer();

          // Lines are joined without separators. JSON only allows raw line breaks between tokens,
          // so the joined text parses the same.
          while ((inputLine = in.readLine()) != null)
          {
            response.append(inputLine);
          }

          getLogger().debug("Got message from query {}", response.toString());
          ObjectMapper mapper = new ObjectMapper();
          // A malformed body makes Jackson throw an IOException subtype, which lands in the catch
          // below.
          OpenSearchStatusInfo statusInfo = mapper.readValue(response.toString(), OpenSearchStatusInfo.class);
          // m_status is read directly because the nested class is a member of this class. If the
          // body has no "status" key, the message ends in "null".
          statusBld.withDetailMessage("Current OpenSearch service status is " + statusInfo.m_status);
        } catch (UnsupportedOperationException | IOException e)
        {
          statusBld.withDetailMessage(e.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN);
          getLogger().info("Failed to read OpenSearch server response {}", e.getMessage());
        }

        return statusBld.build();
      }

      default:
      {
        // e.g. a 404 gives "Unexpected HTTP error response (404): Not Found" with status DOWN.
        String message = String.format("Unexpected HTTP error response (%d): %s",
          statusCode, statusLine.getReasonPhrase());
        logError(message, null);
        return statusBld.withDetailMessage(message).withProcessStatus(ServiceProcessStatus.DOWN).build();
      }
    }
  }

  // used to parse the status check response
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class OpenSearchStatusInfo
  {
    private String m_clusterName;
    private String m_status;
    private int m_numberOfNodes;
    private int m_numberOfDataNodes;

    public String getClusterName()
    {
      return m_clusterName;
    }

    @JsonSetter("cluster_name")
    public void setClusterName(String clusterName)
    {
      m_clusterName = clusterName;
    }

    public int getNumberOfNodes()
    {
      return m_numberOfNodes;
    }

    @JsonSetter("number_of_nodes")
    public void setNumberOfNodes(int numberOfNodes)
    {
      m_numberOfNodes = numberOfNodes;
    }

    public int getNumberOfDataNodes()
    {
      return m_numberOfDataNodes;
    }

    @JsonSetter("number_of_data_nodes")
    public void setNumberOfDataNodes(int numberOfDataNodes)
    {
      m_numberOfDataNodes = numberOfDataNodes;
    }

    @JsonSetter("status")
    public void setStatus(String status)
    {
      m_status = status;
    }
  }
}
