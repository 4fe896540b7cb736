/*
 * Builds the wrapped SSL socket factory from connection properties. It starts from either the
 * JVM's cacerts file or an empty keystore, adds each certificate parsed from the PEM property, and
 * builds a TLS context whose trust managers come only from that store. No key managers are set, so
 * no client certificate is offered. Any security or I/O failure becomes a PSQLException with a
 * connection-failure state.
 */
package com.elverel.service.repository.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.postgresql.ssl.WrappedFactory;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * SSL socket factory that the PostgreSQL driver creates with the connection properties.
 * It trusts the PEM certificates of the property dynamic.pem.cert, and the Java trust store
 * too if the property truststore.java.enabled is true.
 */
public class SSLPEMPropertySocketFactory extends WrappedFactory {
  public static final String PEM_CERT_PROPERTY = "dynamic.pem.cert";
  public static final String JAVA_TRUSTSTORE_PROPERTY = "truststore.java.enabled";

  public SSLPEMPropertySocketFactory(Properties info) throws PSQLException {
    try {
      KeyStore trustStore;
      if (Boolean.parseBoolean(info.getProperty(JAVA_TRUSTSTORE_PROPERTY))) {
        // Loading cacerts with a null password reads its certificates without checking the store's
        // integrity.
        trustStore = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
      } else {
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initialises an empty keystore, which must happen before
        // entries can be set.
        trustStore.load(null, null);
      }
      String pems = info.getProperty(PEM_CERT_PROPERTY);
      if (pems != null) {
        int i = 0;
        for (Certificate cert : CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(pems.getBytes(StandardCharsets.UTF_8)))) {
          // Aliases are numbered in input order, dynamic.pem.cert.0, then .1 and so on, so several
          // PEM blocks in one property each get their own entry.
          trustStore.setCertificateEntry("dynamic.pem.cert." + i++, cert);
        }
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
      factory = context.getSocketFactory();
    } catch (GeneralSecurityException | java.io.IOException e) {
      throw new PSQLException("Could not set up the SSL trust from the PEM certificates", PSQLState.CONNECTION_FAILURE, e);
    }
  }
}
