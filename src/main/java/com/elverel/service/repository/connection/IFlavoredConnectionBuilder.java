package com.elverel.service.repository.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A builder that can perform some tasks specific to certain flavors
 */
public interface IFlavoredConnectionBuilder {
  static enum ConnectionStringOptions {
    INCLUDE_SSL,
    INCLUDE_CREDENTIALS
  }

  /**
   * Gets a connection using the configured parameters
   * @implNote call multiple times to create multiple connections
   */
  Connection buildConnection(PgsqlConnectionBuilder connectionBuilder) throws SQLException;

  /**
   * Gets the Java Properties used to create the jdbc Connection
   */
  Properties getConnectionProperties(PgsqlConnectionBuilder connectionBuilder);


  /**
   * Builds the connection string. The options choose whether ssl settings and credentials are part
   * of it, so callers can leave the credentials out.
   */
  String getConnectionString(PgsqlConnectionBuilder connectionBuilder, ConnectionStringOptions... options);
}
