package com.elverel.service.repository.util;

import com.google.common.base.Preconditions;
import com.elverel.service.repository.connection.impl.BaseFlavoredConnectionBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public final class JdbcUtils {
  private JdbcUtils() {
    // Prevent instantiation.
  }

  /**
   * If `sslEnabled` is true, return a query string that properly formats
   * the sslMode that's passed in, otherwise return empty string.
   *
   * @param sslEnabled true if SSL will be enabled
   * @param sslMode must be set if sslEnabled is true
   * @return A query string ready to append to Postgres JDBC url
   */
  public static String formatSslQuery(final boolean sslEnabled, final String sslMode) {
    // For example, (true, "require") gives "?ssl=true&sslmode=require&sslfactory=" followed by the
    // factory class name, while (false, anything) gives "".
    if (sslEnabled) {
      if (StringUtils.isBlank(sslMode)) {
        throw new IllegalArgumentException("sslMode is required.");
      }
      return "?" + formatSslPart(sslMode);
    }
    return "";
  }

  /**
   * Return a portion of query string ready to concatenate with other parameters.
   *
   * @param sslMode mustn't be empty
   * @return A portion of query string ready to concatenate with username, password and perhaps other parameters
   */
  public static String formatSslPart(final String sslMode) {
    // sslMode goes in as is, without URL-encoding, unlike the credentials.
    Preconditions.checkArgument(StringUtils.isNotBlank(sslMode), "sslMode is required");
    return String.format("ssl=true&sslmode=%s&sslfactory=%s", sslMode,
      BaseFlavoredConnectionBuilder.FACTORY_NAME);
  }

  /**
   * Return a query string with username, password and if sslEnabled add the correct ssl parameters
   *
   * @param sslEnabled true if SSL is to be used
   * @param sslMode mustn't be empty if sslEnabled is true
   * @return A query string ready to append to Postgres JDBC url
   */
  public static String formatQueryWithCredentials(final boolean sslEnabled, final String sslMode, final String username, final String password) {
    // Null also fails these checks, since isNotEmpty(null) is false.
    Preconditions.checkArgument(StringUtils.isNotEmpty(username), "Username must not be empty");
    Preconditions.checkArgument(StringUtils.isNotEmpty(password), "Password must not be empty");
    // Credentials are URL-encoded in UTF-8. For example, user "a b" and password "p&q" give
    // "?user=a+b&password=p%26q".
    String url = String.format("?user=%s&password=%s",
      URLEncoder.encode(username, StandardCharsets.UTF_8), URLEncoder.encode(password, StandardCharsets.UTF_8));
    if (sslEnabled) {
      if (StringUtils.isBlank(sslMode)) {
        throw new IllegalArgumentException("sslMode is required.");
      }
      url = String.format("%s&%s", url, formatSslPart(sslMode));
    }
    return url;
  }
}
