/*
 * Probes a backgrounder instance with one HTTP GET to a fixed URL and turns the result into a
 * status through a factory. Each call opens a minimal client in try-with-resources and applies the
 * configured timeout to both connecting and reading. Inside that block it passes either the
 * response or the IOException to the factory. The client is closed only after the factory has
 * finished with a successful response.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class BackgrounderStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final IStatusFactory<BackgrounderStatusContext, StatusType> m_factory;
    private final URL m_url;
    /**
     * Used as both the connect timeout and the socket timeout, in milliseconds. For example, 2000
     * gives up after 2 seconds at either stage, and in HttpClient zero means no limit.
     */
    private final int m_connectionTimeout;

    //Provide a hook for building a request.
    public interface IRequestBuilderFactory
    {
        RequestBuilder getBuilder();
    }

    /**
     * Create a new {@link BackgrounderStatusMonitor}
     *
     * @param factory the {@link IStatusFactory} to use to generate the
     *        {@link ServiceInstanceStatus}
     * @param url the URL to ping for status
     * @param connectionTimeout Number of milliseconds to wait for a connection
     */
    public BackgrounderStatusMonitor(IStatusFactory<BackgrounderStatusContext, StatusType> factory,
                                     URL url,
                                     int connectionTimeout)
    {
        // Both are checked here because getStatus dereferences them on every call without checking
        // again.
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(url);

        m_url = url;
        m_connectionTimeout = connectionTimeout;
        m_factory = factory;
    }

    @Override
    public StatusType getStatus()
    {
        String url = m_url.toString();
        // Use minimal client for monitoring backgrounder instances.
        try (CloseableHttpClient client = HttpClients.createMinimal())
        {
            RequestConfig config = RequestConfig.custom()
                                                .setConnectTimeout(m_connectionTimeout)
                                                .setSocketTimeout(m_connectionTimeout)
                                                .build();

            // The URL's host is also sent in a custom header named HTTP_HOST.
            HttpUriRequest request = RequestBuilder.get()
                                                   .addHeader("HTTP_HOST", m_url.getHost())
                                                   .setConfig(config)
                                                   .setUri(url)
                                                   .build();

            HttpResponse response = client.execute(request);
            // The factory runs before try-with-resources closes the client, so it can still read
            // the response body.
            return m_factory.createStatus(new BackgrounderStatusContext(response, m_url), null);
        }
        catch (IOException e)
        {
            // IOException covers refused connections, connect and read timeouts, and protocol
            // errors. No response exists in these cases, so the context carries null.
            return m_factory.createStatus(new BackgrounderStatusContext(null, m_url), e);
        }
    }
}
