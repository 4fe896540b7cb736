/*
 * Checks an ActiveMQ broker by sending one GET to its /admin page over plain HTTP and hands the
 * outcome to a status factory. Each call builds a fresh client and captures either the response or
 * the IOException. It wraps the response in an ActiveMQStatusContext and lets the factory decide
 * the status before the client is closed.
 */
package com.elverel.service.status;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQStatusMonitor.class);
    // Give up on a server that takes the connection but doesn't answer.
    private static final RequestConfig REQUEST_CONFIG =
        RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build();

    private final IStatusFactory<ActiveMQStatusContext, StatusType> m_factory;
    private String m_hostName;
    private int m_port;

    public ActiveMQStatusMonitor(IStatusFactory<ActiveMQStatusContext, StatusType> factory,
        String hostname, int port)
    {
        m_factory = factory;
        m_hostName = hostname;
        m_port = port;
    }

    @Override
    public StatusType getStatus()
    {
        URL activemqUrl = null;
        HttpResponse response = null;
        Exception ex = null;
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try
        {
            activemqUrl = new URL("http", m_hostName, m_port, "/admin");
            HttpUriRequest request = RequestBuilder.get()
                                                   .setConfig(REQUEST_CONFIG)
                                                   .setUri(activemqUrl.toString())
                                                   .build();
            response = client.execute(request);
        }
        catch (IOException e)
        {
            ex = e;
        }

        // The context is built even when response is null, so the factory's exception branch and
        // its no-response branch both receive one.
        ActiveMQStatusContext context = new ActiveMQStatusContext(response);
        // The status is computed while the client is still open, so the factory can still read the
        // response.
        StatusType status = m_factory.createStatus(context, ex);
        HttpClientUtils.closeQuietly(client);
        return status;
    }
}
