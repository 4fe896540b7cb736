/*
 * Builds SolrJ clients for one Solr base URL assembled from scheme, host, port and optional core.
 * Without a user it returns a plain HttpSolrClient. With one it builds an Apache HttpClient that
 * adds a Basic Authorization header to each request, and returns a client subclass whose close
 * also closes that HttpClient.
 */
package com.elverel.solr.clientauth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * Solr client of one server (or one core of it), over HTTP or HTTPS, with basic authentication when a user is given.
 */
public final class SecureHttpSolrClient
{
    private SecureHttpSolrClient()
    {
    }

    /**
     * Setters can be called in any order and return the builder for chaining; unset fields keep
     * their defaults of port 0, no SSL, no core and no user.
     */
    public static final class Builder
    {
        private String m_host;
        private int m_port;
        private String m_core;
        private boolean m_useSsl;
        private String m_username;
        private String m_password;

        public Builder withHost(String host)
        {
            m_host = host;
            return this;
        }

        public Builder withPort(int port)
        {
            m_port = port;
            return this;
        }

        public Builder withCore(String core)
        {
            m_core = core;
            return this;
        }

        public Builder withSSL(boolean useSsl)
        {
            m_useSsl = useSsl;
            return this;
        }

        public Builder withUsername(String username)
        {
            m_username = username;
            return this;
        }

        public Builder withPassword(String password)
        {
            m_password = password;
            return this;
        }

        public SolrClient build()
        {
            // With SSL on, host solr1, port 8983 and core items, the format gives the scheme https
            // and the path /solr/items; with no core the path stops at /solr.
            String url = String.format("%s://%s:%d/solr%s", m_useSsl ? "https" : "http", m_host, m_port,
                                       m_core == null ? "" : "/" + m_core);
            HttpSolrClient.Builder builder = new HttpSolrClient.Builder(url);
            if (m_username != null)
            {
                // The token is computed once here, so the credentials stay fixed for the life of
                // the returned client.
                String token = Base64.getEncoder()
                                     .encodeToString((m_username + ":" + m_password).getBytes(StandardCharsets.UTF_8));
                CloseableHttpClient httpClient = HttpClients.custom()
                                                  .addInterceptorFirst((HttpRequestInterceptor) (request, context) ->
                                                      request.addHeader("Authorization", "Basic " + token))
                                                  .build();
                // HttpSolrClient closes only a client that it made itself.
                return new HttpSolrClient(builder.withHttpClient(httpClient))
                {
                    @Override
                    public void close() throws IOException
                    {
                        // Solr's own resources are released first, then the HttpClient that was
                        // handed to it.
                        super.close();
                        httpClient.close();
                    }
                };
            }
            return builder.build();
        }
    }
}
