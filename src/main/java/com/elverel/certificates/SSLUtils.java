/*
 * Builds Apache HttpClient instances whose SSL context trusts the certificates in a keystore; the
 * path overload loads a keystore of the default type from a file and then hands it to the keystore
 * overload, so both end in the same client setup.
 */
package com.elverel.certificates;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds HTTPS clients that trust the certificates of a keystore.
 */
public final class SSLUtils
{
    private SSLUtils()
    {
    }

    public static HttpClient constructHttpsClient(Path keyStorePath, String keyStorePassword) throws Exception
    {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(keyStorePath))
        {
            keystore.load(in, keyStorePassword.toCharArray());
        }
        return constructHttpsClient(keystore);
    }

    public static HttpClient constructHttpsClient(KeyStore keystore) throws Exception
    {
        // With no trust strategy given, the server's chain is judged only by the trust managers
        // built from this keystore.
        return HttpClients.custom()
                          .setSSLContext(SSLContexts.custom().loadTrustMaterial(keystore, null).build())
                          .build();
    }
}
