/*
 * Sends one HTTP request per getStatus call to a fixed URL and passes the response, or the
 * IOException that stopped it, to a status factory that decides the status. The constructors
 * differ only in the HttpClient they supply: a minimal client or an HTTPS client built from a
 * keystore. The optional setters shape later requests: a Basic authorization header, an HTTP_HOST
 * header, and the request method through a builder factory that defaults to HEAD.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.certificates.SSLUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClients;

/**
 * Utility class for checking REST API status using HTTP requests (HEAD by default).
 */
public final class HttpStatusMonitor<StatusType> implements IStatusMonitor<StatusType> {
  private final IStatusFactory<HttpStatusContext, StatusType> m_factory;
  private final URL m_url;
  private final int m_connectionTimeout;
  private final HttpClient m_client;

  private String m_basicAuthToken;
  private IRequestBuilderFactory m_requestBuilderFactory;
  private boolean m_shouldAddHttpHostHeader;

  public static interface IRequestBuilderFactory {
    public RequestBuilder getBuilder();
  }

  public HttpStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, URL url, int connectionTimeout) {
    this(factory, url, connectionTimeout, HttpClients.createMinimal());
  }

  public HttpStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, URL url, int connectionTimeout,
      Path keyStorePath, String keyStorePassword) throws Exception {
    this(factory, url, connectionTimeout, SSLUtils.constructHttpsClient(keyStorePath, keyStorePassword));
  }

  public HttpStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, URL url, int connectionTimeout, KeyStore keystore)
      throws Exception {
    this(factory, url, connectionTimeout, SSLUtils.constructHttpsClient(keystore));
  }

  public HttpStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, URL url, int connectionTimeout, HttpClient client) {
    Preconditions.checkNotNull(factory);
    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(client);

    m_url = url;
    m_connectionTimeout = connectionTimeout;
    m_factory = factory;
    m_client = client;
    // Gives a fresh HEAD builder per call. Replacing this factory is how a caller switches to GET
    // or another method, since the URI and config are set on whatever builder it returns.
    m_requestBuilderFactory = () -> RequestBuilder.head();

  }

  public void setBasicAuthString(String authToken) {
    m_basicAuthToken = authToken;
  }

  public void setShouldAddHttpHostHeader(boolean shouldAddHttpHostHeader) {
    m_shouldAddHttpHostHeader = shouldAddHttpHostHeader;
  }

  public void setRequestBuilderFactory(IRequestBuilderFactory requestBuilderFactory) {
    m_requestBuilderFactory = requestBuilderFactory;
  }

  @Override
  public StatusType getStatus() {
    // Open the connection and check response
    String url = m_url.toString();
    try {
      // The same value, in milliseconds, bounds both connecting and waiting for data, so one slow
      // read fails as an IOException after that long.
      RequestConfig config = RequestConfig.custom().setConnectTimeout(m_connectionTimeout).setSocketTimeout(m_connectionTimeout).build();

      RequestBuilder builder = m_requestBuilderFactory.getBuilder();

      if (m_basicAuthToken != null) {
        // The stored token is Base64-encoded here, so it is passed in as the raw user:password
        // pair that Basic authentication expects.
        builder.addHeader("Authorization","Basic " + new String(Base64.getEncoder().encode(m_basicAuthToken.getBytes())));
      }

      if (m_shouldAddHttpHostHeader) {
        // Carries only the host name, without port or scheme.
        builder.addHeader("HTTP_HOST", m_url.getHost());
      }

      HttpUriRequest request = builder.setConfig(config).setUri(url).build();
      HttpResponse response = m_client.execute(request);

      StatusType status = m_factory.createStatus(new HttpStatusContext(response, m_url), null);
      // Read what the factory left of the body, so the connection goes back to the client's pool.
      HttpClientUtils.closeQuietly(response);
      return status;
    } catch (IOException e) {
      return m_factory.createStatus(new HttpStatusContext(null, m_url), e);
    }
  }
}
