/*
 * Carries the HTTP response from an ActiveMQ probe, which is null when the request failed, from
 * the monitor to the status factory.
 */
package com.elverel.service.status;

import org.apache.http.HttpResponse;

public class ActiveMQStatusContext
{
    private HttpResponse m_httpResponse;

    public ActiveMQStatusContext(HttpResponse status)
    {
        m_httpResponse = status;
    }

    public HttpResponse getResponse()
    {
        return m_httpResponse;
    }
}
