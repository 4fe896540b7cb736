package com.elverel.service.status;

import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implements zookeepers Four Letter Word feature. Adds support for two way SSL.
 *
 */
public class FourLetterWord {
  /**
   * Bounds both the connect and each blocking read, in milliseconds, so a silent server costs
   * about 5 s per wait.
   */
  private static final int DEFAULT_SOCKET_TIMEOUT_MSEC = 5000;

  /**
   * Last certificates an SSLContext was built from; read and written only inside the synchronized
   * getSslContext.
   */
  private static ZooKeeperClientCertificates s_zkClientCertificates = null;
  private static SSLContext s_sslContext = null;

  /**
   * Send a four letter word.
   *
   * @param  host       Host to connect to.
   * @param  port       Port to connect to.
   * @param  cmd        Four letter word command.
   * @param  zkCerts    null if not using SSL.
   * @return            The response, one line per "\n".
   * @throws Exception  If any error occurs.
   */
  public static String send4LetterWord(String host, int port, String cmd, ZooKeeperClientCertificates zkCerts) throws Exception {
    Socket socket;
    InetSocketAddress hostAddress = new InetSocketAddress(host, port);

    if (zkCerts != null) {
      SSLContext sslContext = getSslContext(zkCerts);
      SSLSocketFactory socketFactory  = sslContext.getSocketFactory();
      SSLSocket sslSocket = (SSLSocket)socketFactory.createSocket();
      try {
        sslSocket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT_MSEC);
        sslSocket.connect(hostAddress, DEFAULT_SOCKET_TIMEOUT_MSEC);
        // Handshaking here makes TLS failures surface before the command is sent; the catch closes
        // the socket because the finally below is not reached yet.
        sslSocket.startHandshake();
      } catch (IOException e) {
        sslSocket.close();
        throw e;
      }
      socket = sslSocket;
    } else {
      // Non SSL path parallels SSL path.
      socket = new Socket();
      socket.connect(hostAddress, DEFAULT_SOCKET_TIMEOUT_MSEC);
    }

    // Applies to both paths; on the SSL path it repeats the value set before the handshake.
    socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT_MSEC);
    String result;

    try {
      OutputStream outstream = socket.getOutputStream();
      // Encoded with the platform default charset.
      outstream.write(cmd.getBytes());
      outstream.flush();

      // Only close the socket output stream when not using SSL. When
      // using SSL we'll get an SSLException.
      if (zkCerts == null) {
        socket.shutdownOutput();
      }

      // This try with resources block is to ensure we close the buffered reader.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
        StringBuilder sb = new StringBuilder();
        String line;
        // Reads until the server closes the connection, adding "\n" after every line; an empty
        // reply gives "".
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }

        result = sb.toString();
      }
    } finally {
      socket.close();
    }

    return result;
  }

  /**
   * Get the SSLContext for the given client certificates. Caches result.
   *
   * @param  zkCerts  Client keystore and truststore to build the SSLContext from.
   * @return          SSLContext for the specified certificates.
   */
  private static synchronized SSLContext getSslContext(ZooKeeperClientCertificates zkCerts) throws Exception {
    // Rebuilt only when zkCerts is not equals() to the cached value; otherwise the stores are not
    // read again.
    if (s_zkClientCertificates == null || !s_zkClientCertificates.equals(zkCerts)){
      String keystoreFilename = zkCerts.getKeystoreFilename();
      char[] keystorePassword = zkCerts.getKeystorePassword().toCharArray();
      String truststoreFilename = zkCerts.getTruststoreFilename();
      char[] truststorePassword = zkCerts.getTruststorePassword().toCharArray();

      //create and initialize client keystore
      KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
      try (FileInputStream keystoreStream = new FileInputStream(keystoreFilename)) {
        // Both stores are read as PKCS12; a wrong password or format throws here.
        clientKeyStore.load(keystoreStream, keystorePassword);
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(clientKeyStore, keystorePassword);
      KeyManager[] keyManagers =  kmf.getKeyManagers();

      //create and initialize server truststore
      KeyStore trustStore = KeyStore.getInstance("PKCS12");
      try (FileInputStream truststoreStream = new FileInputStream(truststoreFilename)) {
        trustStore.load(truststoreStream, truststorePassword);
      }

      TrustManagerFactory  tmf = TrustManagerFactory .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      TrustManager[] trustManagers = tmf.getTrustManagers();

      // create SSL context
      s_sslContext = SSLContext.getInstance("TLS");
      // s_zkClientCertificates is set only after init succeeds, so a failure anywhere above makes
      // the next call rebuild.
      s_sslContext.init(keyManagers, trustManagers, null);

      s_zkClientCertificates = zkCerts;
    }

    return s_sslContext;
  }
}
