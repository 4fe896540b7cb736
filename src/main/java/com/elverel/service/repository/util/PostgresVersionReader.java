package com.elverel.service.repository.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresVersionReader {

  private static final Logger LOGGER = LoggerFactory.getLogger(PostgresVersionReader.class);

  /**
   * Gets the version of the specified Postgres server.
   * In versions less than 10 the schema is MAJOR.MINOR.POINTRELEASE.
   * In 10 the schema was simplified to MAJOR.POINTRELEASE.
   *
   * @return the string format of MAJOR.MINOR.POINTRELEASE or MAJOR.POINTRELEASE of the Postgres server
   * @throws SQLException  if the server can't be contacted for whatever reason
   */
  public String getVersionAsString(final Connection connection) throws SQLException {
    return transformToString(getVersion(connection));
  }

  /**
   * Get the Int form of the PostgreSQL server version
   *
   * @return The int form PostgreSQL server version (MAJOR * 10000 + MINOR * 100 + POINTRELEASE)
   * @throws SQLException  if the server can't be contacted for whatever reason
   */
  public int getVersion(final Connection connection) throws SQLException {
    // Closing the statement also closes its result set. The connection belongs to the caller and
    // stays open.
    try (final Statement stmt = connection.createStatement()) {
      final ResultSet result = stmt.executeQuery("show server_version_num");
      // SHOW yields one row, so column 1 of the first row holds the number.
      result.next();
      return result.getInt(1);
    }
  }

  /**
   * Takes the int form of the PostgreSQL server version and transforms it into the string form.
   * In versions less than 10 the schema is MAJOR.MINOR.POINTRELEASE.
   * In 10 the schema was simplified to MAJOR.POINTRELEASE.
   *
   * @param version   the integer form PostgreSQL server version
   * @return The string form of the version. (non-10): MAJOR.MINOR.POINTRELEASE; (10 and beyond): MAJOR.POINTRELEASE
   */
  String transformToString(final int version){
    // Worked example: 90605 gives 9, 6, 5 and prints "9.6.5"; 120003 gives 12, 0, 3 and prints
    // "12.3". From 10 on, the middle pair is not part of the printed version, so it is dropped.
    final int majorVersion = version / 10000;
    final int midVersion = (version % 10000) / 100;
    final int minorVersion = version % 100;
    if (majorVersion < 10) {
      return String.format("%d.%d.%d", majorVersion, midVersion, minorVersion);
    } else {
      return String.format("%d.%d", majorVersion, minorVersion);
    }
  }
}
