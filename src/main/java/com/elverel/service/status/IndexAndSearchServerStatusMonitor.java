/*
 * Polls a cluster-health endpoint and hands the result to a status factory. getStatus picks plain
 * HTTP or HTTPS from m_useHttps and catches any failure. It wraps the response, which is null on
 * failure, in a context and lets the factory build the status. Only then does it close the
 * response quietly, so the factory must finish reading the body before it returns. Each check
 * builds a new client with connection reuse off and 5-second connect and socket timeouts. The
 * HTTPS path adds preemptive basic auth and trusts only the CA certificate read from m_certPath.
 */
package com.elverel.service.status;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexAndSearchServerStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAndSearchServerStatusMonitor.class);
  // Give up on a server that takes the connection but doesn't answer.
  private static final RequestConfig REQUEST_CONFIG =
      RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build();
  /**
   * Receives the context and any exception; its result type is what getStatus returns.
   */
  private final IStatusFactory<IndexAndSearchServerStatusContext, StatusType> m_factory;

  /**
   * Set once in the constructor. Username, password and certPath are used only by the HTTPS path.
   */
  private String m_hostName;
  private int m_port;
  private String m_username;
  private String m_password;
  private String m_certPath;
  private boolean m_useHttps;

  public IndexAndSearchServerStatusMonitor(IStatusFactory<IndexAndSearchServerStatusContext, StatusType> factory,
                                           String hostname, int port, String username, String password,
                                           String certPath, boolean useHttps)
  {
    m_factory = factory;
    m_hostName = hostname;
    m_port = port;
    m_username = username;
    m_password = password;
    m_certPath = certPath;
    m_useHttps = useHttps;
  }


  @Override
  public StatusType getStatus()
  {
    LOGGER.debug("Status monitor is called for host:{} and port {}", m_hostName, m_port);
    // On success response is set and ex stays null; on failure response stays null and ex holds
    // the cause.
    HttpResponse response = null;
    Exception ex = null;

    try 
    {
      // if not using https, just do basic http status check
      // http 503 or 401 is treated as passive state; http 200 means active; exception means unconnected
      if (m_useHttps == false)
        response = basicHttpStatusCheck();
      else 
        response = sslBasedStatusCheck();
    } catch (Exception e) 
    {
      // Any failure, including certificate, keystore and I/O errors from the HTTPS setup, reaches
      // the factory as its exception argument instead of propagating.
      ex = e;
    }

    IndexAndSearchServerStatusContext context = new IndexAndSearchServerStatusContext(response);
    StatusType status = m_factory.createStatus(context, ex);
    // Closing must come after createStatus, because the factory reads the entity stream.
    // closeQuietly accepts a null response and swallows close errors.
    HttpClientUtils.closeQuietly(response);
    return status;
  }

  private HttpResponse basicHttpStatusCheck() throws Exception
  {
    RequestBuilder requestBuilder = RequestBuilder.get().setConfig(REQUEST_CONFIG);
    // A client per check: it keeps no connection open once the response is read.
    HttpClientBuilder httpBuilder = HttpClientBuilder.create().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);

    URL openSearchUrl = new URL("http", m_hostName, m_port, "/_cluster/health");
    requestBuilder.setUri(openSearchUrl.toString());
    return httpBuilder.build().execute(requestBuilder.build());
  }

  /**
   * Sends the same GET as the plain check, but over TLS with basic credentials. Any failure in
   * these steps is thrown to getStatus.
   */
  private HttpResponse sslBasedStatusCheck() throws Exception
  {
    RequestBuilder requestBuilder = RequestBuilder.get().setConfig(REQUEST_CONFIG);
    HttpClientBuilder httpBuilder = HttpClientBuilder.create().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);

    URL openSearchUrl = new URL("https", m_hostName, m_port, "/_cluster/health");
    requestBuilder.setUri(openSearchUrl.toString());
    // 1. Create basic auth provider
    // 2. Create HttpHost & Auth Cache
    // 3. Create auth context
    // 4. Create CloseableHttpClient with the auth provider
    // 5. Request with the client and auth context
    CredentialsProvider basicAuthProvider = new BasicCredentialsProvider();
    UsernamePasswordCredentials userCreds = new UsernamePasswordCredentials(m_username, m_password);
    // The credentials apply only to this exact host and port.
    basicAuthProvider.setCredentials(new AuthScope(m_hostName, m_port), userCreds);

    AuthCache authCache = new BasicAuthCache();
    // Registering BasicScheme in the auth cache makes the client send the Authorization header on
    // the first request, without waiting for a 401 challenge.
    authCache.put(new HttpHost(m_hostName, m_port, "https"), new BasicScheme());

    HttpClientContext context = HttpClientContext.create();
    context.setCredentialsProvider(basicAuthProvider);
    context.setAuthCache(authCache);

    // using user-defined ca-cert, so that we can set trustStore for ssl-auth
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

    X509Certificate caCert = null;
    // Reads one X.509 certificate from m_certPath. A missing file or an unparsable certificate
    // throws here, and the stream is closed before the certificate is used.
    try (InputStream cert = new FileInputStream(m_certPath))
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      caCert = (X509Certificate)cf.generateCertificate(cert);
    }

    // load(null) initializes an empty in-memory keystore; setCertificateEntry throws on a keystore
    // that was never loaded.
    ks.load(null);
    ks.setCertificateEntry("caCert", caCert);
    // The resulting trust managers accept only server chains that lead to this one CA.
    tmf.init(ks);

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // No key managers are given, so no client certificate is offered. The null randomness source
    // means the default is used.
    sslContext.init(null, tmf.getTrustManagers(), null);

    // The default verifier checks the server certificate's names against m_hostName.
    HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
          
    SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

    // HttpClientBuilder uses an explicit SSL socket factory in preference to the SSL context, so
    // the hostname verifier above takes effect. The per-request context carries the auth cache.
    return httpBuilder.setDefaultCredentialsProvider(basicAuthProvider)
                      .setSSLContext(sslContext)
                      .setSSLSocketFactory(sslSocketFactory)
                      .build().execute(requestBuilder.build(), context);
  }
}
