/*
 * Turns a PgsqlConnectionBuilder's settings into pgjdbc connection Properties and a
 * jdbc:postgresql URL, and opens connections through DriverManager. buildConnection pairs a URL
 * without credentials with Properties that carry user, password, SSL and keepalive settings.
 * getConnectionString adds query parameters only for the options passed in. User info always comes
 * from the builder's resolveUser, which can throw IllegalStateException when no login is
 * configured.
 */
package com.elverel.service.repository.connection.impl;

import com.elverel.service.repository.connection.IFlavoredConnectionBuilder;
import com.elverel.service.repository.connection.PgsqlConnectionBuilder;
import com.elverel.service.repository.ssl.SSLPEMPropertySocketFactory;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default base building for a repository connection
 */
public class BaseFlavoredConnectionBuilder implements IFlavoredConnectionBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseFlavoredConnectionBuilder.class);

  /**
   * Name of the SSLFactory postgres should use
   */
  public static final String FACTORY_NAME = SSLPEMPropertySocketFactory.class.getName();
  /**
   * Default sslmode when ssl is not enabled for the repository.  By default we'll allow ssl.
   */
  public static final String DEFAULT_NON_ENABLED_SSLMODE = "allow";

  /**
   * Default method to get the user/secret info
   */
  IBasicRepositoryUserInfo getUserInfo(PgsqlConnectionBuilder connectionBuilder) {
    return connectionBuilder.resolveUser();
  }

  /**
   * Masks a password query value. Groups capture everything up to the last '?', any parameters
   * before password=, and the rest after the value. For example, ...?user=u&password=p1&ssl=true
   * becomes ...?user=u&password=******&ssl=true. A string with no password= is returned unchanged.
   */
  private static String hidePasswordInConnectionString(String connectionString) {
    // Can be of the form
    // jdbc:postgresql://127.0.0.1:5432/postgres?ssl=true&sslmode=verify-ca&sslfactory=org.postgresql.ssl.NonValidatingFactory&user=tableau

    // jdbc:postgresql://127.0.0.1:5432/postgres?user=tableau&password=secret&ssl=true&sslmode=verify-full&sslfactory=com.elverel.service.repository.ssl.SSLPEMPropertySocketFactory

    return connectionString.replaceAll("(?i)(.*\\?)(.*&)?(password=)[^&]+(.+)?",
                                       "$1$2$3******$4");
  }

  /**
  * Gets a connection using the configured parameters
  */
 @Override public Connection buildConnection(PgsqlConnectionBuilder connectionBuilder) throws
   SQLException {
   Properties connectionProperties = getConnectionProperties(connectionBuilder);
   // Called with no options, so the URL holds only host, port and database. Credentials and SSL
   // settings reach the driver through connectionProperties.
   String connectionString = getConnectionString(connectionBuilder);
   String connectionStringObfuscated = hidePasswordInConnectionString(connectionString);

   LOGGER.debug("Creating a connection using connectionString {}", connectionStringObfuscated);
   
   Connection connection = null;
   try {
     connection = DriverManager.getConnection(connectionString, connectionProperties);
     return connection;
   } catch (Exception e) {
     LOGGER.error("Exception getting connection with connection string: {}", connectionStringObfuscated, e);
     if (null != connection) {
       connection.close();
     }
     // Logs first, then rethrows the same exception. Java's precise rethrow lets it leave as
     // SQLException despite the catch of Exception.
     throw e;
   }
 }

 /**
  * Gets the properties used to create a connection given the input parameters
  */
 @Override
 public Properties getConnectionProperties(PgsqlConnectionBuilder connectionBuilder) {
   IBasicRepositoryUserInfo userInfo = getUserInfo(connectionBuilder);
   Properties props = new Properties();
   if(connectionBuilder.isSslEnabled()) {
     props.setProperty("ssl","true");
     // Resolves to the flavor's default mode when no mode was set explicitly.
     props.setProperty("sslmode", connectionBuilder.getSslMode());

     if (connectionBuilder.getCertPems() != null) {
       props.setProperty("dynamic.pem.cert", connectionBuilder.getCertPems());
     }

     // Names the socket factory class the driver should use for SSL sockets.
     props.setProperty("sslfactory", FACTORY_NAME);
     if(connectionBuilder.isUsingJavaTrustStore()) {
       props.setProperty("truststore.java.enabled","true");
     }
   }
   else {
     // With SSL off, the driver is still told sslmode=allow, not disable.
     props.setProperty("ssl", "false");
     props.setProperty("sslmode", DEFAULT_NON_ENABLED_SSLMODE);
   }
   props.setProperty("tcpKeepAlive", Boolean.toString(connectionBuilder.keepAlive()));
   props.setProperty("ApplicationName", connectionBuilder.getApplicationName());
   // Resolving the user can throw IllegalStateException if neither a login with secret nor a user
   // with reader is configured.
   props.setProperty("user", userInfo.getLogin());
   props.setProperty("password", userInfo.getSecret());
   if (connectionBuilder.isPreparedStatementsDisabled()) {
       // In pgjdbc, a threshold of 0 stops statements from switching to server-side prepared
       // statements.
       props.setProperty("prepareThreshold", "0");
   }

   return props;
 }

  /**
   * Gets the url connection string used to create the connection
   *
   * @return url connection string, containing user credentials only if INCLUDE_CREDENTIALS is given
   */
  @Override
  public String getConnectionString(PgsqlConnectionBuilder connectionBuilder, ConnectionStringOptions... options) {
    // An empty list when no options are passed, so the URL gets no query string.
    List<ConnectionStringOptions> optionList = Arrays.asList(options);

    String connectionString = String.format("jdbc:postgresql://%s:%d/%s",
        connectionBuilder.getHost(),
        connectionBuilder.getPort(),
        connectionBuilder.getDatabase());

    // Insertion order fixes the query order: user, password, ssl, sslmode, sslfactory.
    Map<String, String> queryOpts = new LinkedHashMap<>();
    if (optionList.contains(ConnectionStringOptions.INCLUDE_CREDENTIALS)) {
      IBasicRepositoryUserInfo repositoryUserInfo = connectionBuilder.resolveUser();
      queryOpts.put("user", repositoryUserInfo.getLogin());
      queryOpts.put("password", repositoryUserInfo.getSecret());
    }
    // INCLUDE_SSL adds nothing when SSL is disabled on the builder.
    if (optionList.contains(ConnectionStringOptions.INCLUDE_SSL) && connectionBuilder.isSslEnabled()) {
      String sslMode = connectionBuilder.getSslMode();
      // A blank mode here means both the explicit mode and the flavor default were blank.
      if (StringUtils.isBlank(sslMode)) {
        throw new IllegalArgumentException("sslMode is required.");
      }

      queryOpts.put("ssl", "true");
      queryOpts.put("sslmode", sslMode);
      queryOpts.put("sslfactory", FACTORY_NAME);
    }

    if (!queryOpts.isEmpty()) {
      String querySubstring =
          queryOpts.entrySet().stream()
              .map(mapEntry -> String.format("%s=%s", mapEntry.getKey(),
                  URLEncoder.encode(mapEntry.getValue(), StandardCharsets.UTF_8)))
              .reduce(
                  null,
                  (acc, item) -> {
                    // Joins with '&'. The null identity avoids a leading '&', so
                    // ["ssl=true","sslmode=verify-ca"] gives "ssl=true&sslmode=verify-ca".
                    return acc == null ? item : acc + "&" + item;
                  });
      connectionString = connectionString + "?" + querySubstring;
    }

    return connectionString;
  }
}
