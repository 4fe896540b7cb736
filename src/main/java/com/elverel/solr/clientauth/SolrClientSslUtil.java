package com.elverel.solr.clientauth;

/**
 * SSL settings of the Solr clients.
 */
public final class SolrClientSslUtil
{
    private SolrClientSslUtil()
    {
    }

    /**
     * Makes the JVM's HTTPS clients trust the certificates of the given truststore.
     */
    public static void setupClientForSSL(String trustStorePath, String trustStorePassword)
    {
        // These JVM-wide properties are read when the default SSL context is first built, so set
        // them before any HTTPS connection.
        System.setProperty("javax.net.ssl.trustStore", trustStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

    public static boolean isHttps(boolean isSolrUpgrade, boolean isSolrSSL)
    {
        return isSolrSSL;
    }
}
