package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.net.URL;

import org.apache.http.HttpResponse;

public final class HttpStatusContext {
  private HttpResponse m_response;
  private URL m_url;

  /**
   * The URL is required because the status factories format it unconditionally. The response may
   * be null.
   */
  public HttpStatusContext(HttpResponse response, URL url) {
    Preconditions.checkNotNull(url);

    m_response = response;
    m_url = url;
  }

  /**
   * May be null if an error occurred getting a valid HTTP response.
   */
  public HttpResponse getResponse() {
    return m_response;
  }

  public URL getURL() {
    return m_url;
  }
}
