/*
 * Pairs a backgrounder probe's HTTP response, null when the request failed, with the probed URL,
 * which must be non-null because the factory logs it.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.net.URL;

import org.apache.http.HttpResponse;

public final class BackgrounderStatusContext
{
    private HttpResponse m_response;
    private URL m_url;

    public BackgrounderStatusContext(HttpResponse response, URL url)
    {
        Preconditions.checkNotNull(url);

        m_response = response;
        m_url = url;
    }

    public HttpResponse getResponse()
    {
        return m_response;
    }

    public URL getURL()
    {
        return m_url;
    }
}
