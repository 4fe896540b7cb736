/*
 * Maps each supported repository flavor string to the config property names that hold its master
 * login and password, and to its default SSL mode. A static table, built once from values(), lets
 * fromString turn a config value into a constant and reject unknown strings.
 */
package com.elverel.service.repository;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * The serverProperty key external.service.pgsql.flavor supports a set of many RepositoryFlavors.
 */
public enum RepositoryFlavor {
  @Deprecated
  NONE("none",
      "pgsql.adminusername",
      "pgsql.adminpassword",
      "allow"),
  PACKAGED("packaged",
      "pgsql.adminusername",
      "pgsql.adminpassword",
      "verify-ca"),
  GENERIC("generic",
      "external.service.pgsql.masteruser.username",
      "external.service.pgsql.masteruser.password",
      "verify-ca"),
  RDS("rds",
      "jdbc.username",
      "jdbc.password",
      "verify-full"),
  AZURE("azure",
      "external.service.pgsql.masteruser.username",
      "external.service.pgsql.masteruser.password",
      "verify-full"),
  GCP("gcp",
      "external.service.pgsql.masteruser.username",
      "external.service.pgsql.masteruser.password",
      "verify-ca")
  ;

  private final String m_value;
  private final String m_masterUserPropertyName;
  private final String m_masterPasswordPropertyName;
  /**
   * Default sslmode; PgsqlConnectionBuilder.getSslMode falls back to it when no explicit mode was
   * set, so RDS gives verify-full.
   */
  private final String m_sslMode;

  /**
   * Keyed by m_value. Filled once in the static block below and only read afterwards.
   */
  private static Map<String, RepositoryFlavor> s_stringToInstance = new HashMap<>();
  static {
    for(RepositoryFlavor state : values()){
      s_stringToInstance.put(state.m_value, state);
    }
  }

  RepositoryFlavor(String value,
      String masterUser,
      String masterPassword,
      String sslMode) {
    this.m_value = value;
    this.m_masterUserPropertyName = masterUser;
    this.m_masterPasswordPropertyName = masterPassword;
    this.m_sslMode = sslMode;
  }

  public String getValue() {
    return m_value;
  }

  public String getMasterUserPropertyName() {
    return m_masterUserPropertyName;
  }

  public String getMasterPasswordPropertyName() {
    return m_masterPasswordPropertyName;
  }

  public String getSslMode() {
    return m_sslMode;
  }

  public static RepositoryFlavor fromString(String value) {
    // Lowercasing makes the lookup case-insensitive because every m_value is lowercase, so "RDS"
    // resolves to RDS. A null value throws NullPointerException here, before the check.
    RepositoryFlavor flavor = s_stringToInstance.get(value.toLowerCase());
    Preconditions.checkArgument(flavor != null, value + " is not a valid RepositoryFlavor");
    return flavor;
  }
}
