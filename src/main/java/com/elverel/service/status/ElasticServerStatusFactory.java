/*
 * Turns one Elasticsearch cluster health response into a ServiceInstanceStatus. A request
 * exception or a null response gives DOWN, and 503 or 401 gives PASSIVE. A 200 gives ACTIVE; its
 * body is then read line by line and parsed with Jackson into ElasticSearchStatusInfo, so the
 * cluster's own status can be reported. Any other code gives DOWN. A failure reading or parsing
 * the 200 body turns the result to DOWN.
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

public class ElasticServerStatusFactory extends StatusFactoryBase
    implements IStatusFactory<ElasticServerStatusContext, ServiceInstanceStatus>
{
    /**
     * Bound to the health JSON through the JsonSetter names. Other fields, such as timed_out and
     * the shard counts, are ignored, and mapped fields missing from the body keep their defaults
     * of null or 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ElasticSearchStatusInfo
    {
        private String m_clusterName;
        /**
         * Has no getter; createStatus reads this field directly, which the enclosing class is
         * allowed to do.
         */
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

    @Override
    public ServiceInstanceStatus createStatus(ElasticServerStatusContext context, Exception exception)
    {
        ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        // Unlike the no-response branch, this one does not return early; it falls through to the
        // final build and gives DOWN with the exception message.
        if (exception != null)
        {
            logError("Failed to connect to elastic search server",
                                     exception);
            statusBld.withDetailMessage(exception.getMessage())
                     .withProcessStatus(ServiceProcessStatus.DOWN);
        }
        else if (context.getResponse() == null)
        {
            logError("No HTTP response", null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).build();
        }
        else
        {
            StatusLine statusLine = context.getResponse().getStatusLine();
            int statusCode = statusLine.getStatusCode();
            getLogger().debug("Connect to elastic search server. HTTP status code: {}",
                              statusCode);
            // The detail code is set for every answered request, so each branch below only adds a
            // message and a process status.
            statusBld.withDetailCode(Integer.toString(statusCode));

            if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE
                || statusCode == HttpStatus.SC_UNAUTHORIZED)
            {
                // Response of ElasticSearch for a service that is
                // in the process of being setup or rejecting external request.
                statusBld.withDetailMessage(statusLine.toString())
                         .withProcessStatus(ServiceProcessStatus.PASSIVE);
            }
            else if (statusCode == HttpStatus.SC_OK)
            {
                // ACTIVE is set before the body is read and stays unless reading or parsing the
                // body fails below.
                statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);
                // Look up the healthy of service
                try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(context.getResponse().getEntity().getContent())))
                {
                    // For query to this url http://<elastic hostname>:<port>/_cluster/health,
                    // response should look like below:
                    // {"cluster_name":"qaes","status":"green","timed_out":false,"number_of_nodes":5,
                    // "number_of_data_nodes":5,"active_primary_shards":5,"active_shards":10,
                    // "relocating_shards":0,"initializing_shards":0,"unassigned_shards":0}
                    String inputLine;
                    // Lines are joined without separators, which JSON does not need, so the joined
                    // text parses the same.
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null)
                    {
                        response.append(inputLine);
                    }
                    // With the sample body above, the message built below reads "Current elastic
                    // search service status is green"; a body without a status field gives "... is
                    // null".
                    getLogger().debug("Got message from query {}", response.toString());
                    // A new mapper is created on each call. The nested class's
                    // JsonIgnoreProperties lets the parse succeed even though the body has many
                    // unmapped fields.
                    ObjectMapper mapper = new ObjectMapper();
                    // Parse message response to see elastic search server healthy information
                    ElasticSearchStatusInfo statusInfo = mapper.readValue(response.toString(),
                                                                          ElasticSearchStatusInfo.class);
                    // Report the cluster status reported by the service.
                    statusBld.withDetailMessage("Current elastic search service status is " + statusInfo.m_status);
                }
                catch (UnsupportedOperationException | IOException e)
                {
                    // JsonProcessingException is an IOException, so malformed JSON also lands
                    // here, as does an entity whose getContent is unsupported. In each case the
                    // ACTIVE set above becomes DOWN.
                    statusBld.withDetailMessage(e.getMessage())
                             .withProcessStatus(ServiceProcessStatus.DOWN);
                    getLogger().info("Failed to read elastic server response {}", e.getMessage());
                }

            }
            else
            {
                // For example, a 404 with reason "Not Found" gives "Unexpected HTTP error response
                // (404): Not Found".
                String message = String.format("Unexpected HTTP error response (%d): %s",
                                               statusCode,
                                               statusLine.getReasonPhrase());
                logError(message, null);
                statusBld.withDetailMessage(message).withProcessStatus(ServiceProcessStatus.DOWN);
            }
        }

        return statusBld.build();
    }
}
