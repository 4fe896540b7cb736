package com.elverel.service.repository.connection;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.tableau.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryConstants;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.connection.impl.BaseFlavoredConnectionBuilder;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RepositoryUserInfo;
import com.elverel.service.repository.user.RepositoryUserInfoReader;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to build database connections to the repository taking into account the
 * different user configurations
 */
public class PgsqlConnectionBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(PgsqlConnectionBuilder.class);
  @VisibleForTesting
  static final String DEFAULT_APPLICATION_NAME = "default_application_name";
  private static final String DEFAULT_DATABASE = "postgres";
  @VisibleForTesting
  static final RepositoryFlavor DEFAULT_REPOSITORY_FLAVOR = RepositoryFlavor.PACKAGED;
  /**
   * Shared by all instances and used for every flavor that has no entry in m_connectionBuilders.
   */
  private static final IFlavoredConnectionBuilder m_defaultConnectionBuilder = new BaseFlavoredConnectionBuilder();

  /**
   * Per-flavor overrides. It starts empty, so every flavor uses the default builder until entries
   * are added.
   */
  @VisibleForTesting
  final Map<RepositoryFlavor, IFlavoredConnectionBuilder> m_connectionBuilders = new HashMap<>();

  private RepositoryUserInfoReader m_userReader;
  private IRepositoryUser m_user;
  private String m_loginName;
  private String m_secret;
  private boolean m_useJavaTrustStore;
  private IBasicRepositoryUserInfo m_loginInfo;
  private RepositoryFlavor m_flavor;
  private String m_applicationName;
  private boolean m_sslEnabled;
  private String m_sslMode;
  private String m_certPems;
  private String m_host;
  private int m_port;
  private String m_database;
  /**
   * On by default, unlike the driver. The config constructor overwrites it with jdbc.keepalive.
   */
  private boolean m_keepAlive = true;

  // if this is set to be disabled - we don't use Prepared statements.
  // default: Disabled is set to false.
  private boolean m_preparedStatementsDisabled = false;

  /**
   * Only the application name and database get defaults. Host, port and user stay unset, so
   * building fails validation until they are given.
   */
  public PgsqlConnectionBuilder() {
    m_applicationName = DEFAULT_APPLICATION_NAME;
    m_database = DEFAULT_DATABASE;
  }

  // reads the connection settings from the app config
  public PgsqlConnectionBuilder(IAppConfig appConfig) {
    // Applies the defaults first. m_flavor stays null, so the flavor comes from the user reader
    // unless withFlavor sets it.
    this();

    m_userReader = new RepositoryUserInfoReader(appConfig);
    m_sslEnabled = appConfig.getBool(RepositoryConstants.PGSQL_SSL_ENABLED);
    m_sslMode = appConfig.getString(RepositoryConstants.PGSQL_SSL_SSLMODE);
    // The certificate is read and decoded only when ssl is enabled. Otherwise it stays null.
    m_certPems = m_sslEnabled ? getDecodedPemBytes(appConfig) : null;
    m_host = appConfig.getString(RepositoryConstants.PGSQL_HOST);
    m_port = appConfig.getInt(RepositoryConstants.PGSQL_PORT);
    m_keepAlive = appConfig.getBool(RepositoryConstants.JDBC_KEEPALIVE);
  }

  public boolean isPreparedStatementsDisabled() {
    return m_preparedStatementsDisabled;
  }

  public void setPreparedStatementsDisabled(boolean preparedStatementsDisabled) {
    this.m_preparedStatementsDisabled = preparedStatementsDisabled;
  }

  /**
   * Precedence: an explicit withFlavor, then the reader's current flavor, then PACKAGED when there
   * is no reader (no-arg constructor).
   */
  RepositoryFlavor getConnectionFlavor() {
    if(m_flavor != null) {
      return m_flavor;
    }
    return m_userReader != null ? m_userReader.getCurrentFlavor() : DEFAULT_REPOSITORY_FLAVOR;
  }

  public PgsqlConnectionBuilder withApplicationName(String applicationName) {
    this.m_applicationName = applicationName;
    return this;
  }

  public String getApplicationName() {
    return m_applicationName;
  }

  public PgsqlConnectionBuilder withHost(String hostName) {
    m_host = hostName;
    return this;
  }

  public String getHost() { return m_host; }

  public PgsqlConnectionBuilder withPort(int port) {
    m_port = port;
    return this;
  }

  public int getPort() { return m_port; }

  /**
   * Postgres Driver default value for keepalive is off.  We default it to on here
   */
  public PgsqlConnectionBuilder withKeepAlive(boolean keepAlive) {
    m_keepAlive = keepAlive;
    return this;
  }

  /**
   * Gets whether we are connecting to the repository with the tcpkeepalive parameter in the JDBC properties set to true
   */
  public boolean keepAlive() {
    return this.m_keepAlive;
  }

  /**
   * If ssl is set to true then sslmode must be set as it is required
   */
  public PgsqlConnectionBuilder sslEnabled(boolean ssl) {
    m_sslEnabled = ssl;
    return this;
  }

   public boolean isSslEnabled() {
    return this.m_sslEnabled;
  }

  public PgsqlConnectionBuilder withSSLMode(String sslMode) {
    m_sslMode = sslMode;
    return this;
  }

  /**
   * An explicit or configured sslmode wins. Otherwise the flavor default applies, for example
   * verify-full for RDS or verify-ca for PACKAGED.
   */
  public String getSslMode() {
    return m_sslMode != null ? m_sslMode :
        getConnectionFlavor().getSslMode();
  }

  /**
   * Use either ca/java truststore
   */
  public PgsqlConnectionBuilder usingJavaTrustStore(boolean use) {
    m_useJavaTrustStore = use;
    return this;
  }

  public boolean isUsingJavaTrustStore() {
    return m_useJavaTrustStore;
  }

  /**
   * Explicitly sets the RepositoryFlavor.
   * If this is set explicitly, ignore the flavor provided
   * by the userReader.
   */
  public PgsqlConnectionBuilder withFlavor(RepositoryFlavor flavor) {
    m_flavor = flavor;
    return this;
  }

  public PgsqlConnectionBuilder withCertPems(String certPems) {
    m_certPems = certPems;
    return this;
  }

  /**
   * Gets the repository SSL Certificate if ssl is enabled,
   * otherwise null
   */
  public String getCertPems() {   return m_certPems; }

  /**
   * Sets the name of the database to connect to.
   */
  public PgsqlConnectionBuilder withDatabase(String database) {
    m_database = database;
    return this;
  }

  public String getDatabase() {
    return m_database;
  }

  /**
   * Login name and user exclude each other. Setting one clears the other, so the last call decides
   * how resolveUser works. The secret is kept.
   */
  public PgsqlConnectionBuilder withUser(IRepositoryUser user) {
    m_loginName = null;
    m_user = user;
    return this;
  }

  public PgsqlConnectionBuilder withLoginName(String loginName) {
    m_user = null;
    m_loginName = loginName;
    return this;
  }

  public PgsqlConnectionBuilder withSecret(String secret) {
    m_secret = secret;
    return this;
  }

  /**
   * Builder Pattern TO disable Prepared Statements.
   * @param disable true is to disable and false is for enabling
   */
  public PgsqlConnectionBuilder withDisablePreparedStatements(boolean disable) {
    m_preparedStatementsDisabled = disable;
    return this;
  }

  /**
   * Resolves the m_user/m_secret in to an explicit login name and secret
   */
  public IBasicRepositoryUserInfo resolveUser() {
    // An explicit login name skips the user reader entirely and must come with an explicit secret.
    if(m_loginName != null) {
      if(m_secret != null) {
        // an explicitly set login is treated as enabled
        return new RepositoryUserInfo(m_loginName, null, m_secret, true);
      }
      throw new IllegalStateException("Repository login name was explicitly set, but the secret was not");
    }

    Preconditions.checkState(m_user != null, "Repository user not set");
    Preconditions.checkState(m_userReader != null, "userReader not set");

    IBasicRepositoryUserInfo userInfo = m_userReader.getUserInfoForFlavor(m_user, getConnectionFlavor());
     // A set secret replaces the reader's secret and keeps the reader's login, username and
     // enabled flag.
     return(m_secret == null ?
         userInfo :
         new RepositoryUserInfo(userInfo.getLogin(), userInfo.getUsername(), m_secret, userInfo.isEnabled()));
  }

  void validateSettingsPresent() {
    Preconditions.checkState(m_applicationName != null, "applicationName not set");
    // Checks the field itself, so a flavor default sslmode does not satisfy this when ssl is
    // enabled.
    Preconditions.checkState(!m_sslEnabled || m_sslMode != null, "sslMode must be set if ssl is enabled");
    Preconditions.checkState(m_database != null, "The database name not set");
    Preconditions.checkState(m_host != null, "The repository host not set");
    // Zero or negative counts as unset; the no-arg constructor leaves it at 0.
    Preconditions.checkState(m_port > 0, "The repository port not set");
    Preconditions.checkState(m_loginInfo != null, "The login info was not set");
  }

  IFlavoredConnectionBuilder getFlavoredConnectionBuilder() {
    // Must run before validateSettingsPresent, which requires m_loginInfo. It is redone on every
    // build, so later changes to user or secret take effect.
    m_loginInfo = resolveUser();

    validateSettingsPresent();

    RepositoryFlavor flavor = getConnectionFlavor();
    LOGGER.debug("Getting the connectionBuilder the database of flavor {} on host {} for login {}", flavor, getHost(), m_loginInfo.getLogin());
    // Flavors without a registered builder fall back to the shared default builder.
    return m_connectionBuilders.getOrDefault(flavor, m_defaultConnectionBuilder);
  }

  /**
   * Builds a connection to the repository.
   */
  public Connection buildConnection() throws SQLException {
    IFlavoredConnectionBuilder connectionBuilder = getFlavoredConnectionBuilder();
    return connectionBuilder.buildConnection(this);
  }

  /**
   * Gets the properties used to create a connection to the repository.
   * @implNote call multiple times
   */
  public Properties getConnectionProperties() {
    IFlavoredConnectionBuilder connectionBuilder = getFlavoredConnectionBuilder();
    return connectionBuilder.getConnectionProperties(this);
  }

  /**
   * Gets the full connection string used to create the connection
   */
  public String getConnectionString(IFlavoredConnectionBuilder.ConnectionStringOptions... options) {
    IFlavoredConnectionBuilder connectionBuilder = getFlavoredConnectionBuilder();
    return connectionBuilder.getConnectionString(this, options);
  }

  // the certificate is stored base64 encoded in the app config
  private String getDecodedPemBytes(IAppConfig appConfig) {
    String encodedPemBytes = appConfig.getString(RepositoryConstants.PGSQL_CERT_BYTES);
    // Throws IllegalArgumentException if the configured value is not valid base64.
    return new String(Base64.getDecoder().decode(encodedPemBytes), StandardCharsets.UTF_8);
  }
}
