/*
 * Carries the HTTP response from an Elasticsearch cluster health request, null when the request
 * failed, to the status factory.
 */
package com.elverel.service.status;

import org.apache.http.HttpResponse;

public class ElasticServerStatusContext
{
    private HttpResponse m_httpResponse;

    public ElasticServerStatusContext(HttpResponse status)
    {
        m_httpResponse = status;
    }

    public HttpResponse getResponse()
    {
        return m_httpResponse;
    }
}
