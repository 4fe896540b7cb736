/*
 * Wraps one HTTP response, unchecked and possibly null, and hands it back unchanged through its
 * getter.
 */
package com.elverel.service.status;

import org.apache.http.HttpResponse;

public class IndexAndSearchServerStatusContext {
  private HttpResponse m_httpResponse;

  public IndexAndSearchServerStatusContext(HttpResponse status) {
    m_httpResponse = status;
  }

  public HttpResponse getResponse() {
    return m_httpResponse;
  }
}
