/*
 * Holds the config key strings that PgsqlConnectionBuilder reads from the app config for host,
 * port, SSL settings and keepalive.
 */
package com.elverel.service.repository;

/**
 * Configuration keys used to connect to the repository.
 */
public abstract class RepositoryConstants {
  public static final String PGSQL_HOST = "pgsql.host";
  public static final String PGSQL_PORT = "pgsql.port";

  public static final String EXTERNAL_ENABLED = "external.service.pgsql.enabled";
  public static final String EXTERNAL_FLAVOR = "external.service.pgsql.flavor";

  public static final String PGSQL_SSL_ENABLED = "pgsql.ssl.enabled";
  public static final String PGSQL_SSL_SSLMODE = "pgsql.ssl.sslmode";
  /**
   * Read only when SSL is enabled, and Base64-decoded as UTF-8 into PEM text.
   */
  public static final String PGSQL_CERT_BYTES = "pgsql.ssl.cert.bytes";

  public static final String JDBC_KEEPALIVE = "jdbc.keepalive";
}
