/*
 * Wraps a ServiceEnvironment and derives the service's own paths from it: templates and bin under
 * the service directory, override files in the config directory, and a user root two levels above
 * the manifest's data root. Only newEnvironment fills the fields. The private constructor just
 * passes the wrapped environment to super, so an instance built any other way would have null
 * fields and its getters would fail or return null.
 */
package com.elverel.service;

import static com.google.common.base.Preconditions.checkNotNull;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class TabServiceEnvironment extends ServiceEnvironment {
  /**
   * The environment passed to newEnvironment, kept as well as handed to super; the path getters
   * below read from this reference.
   */
  private ServiceEnvironment m_serviceEnvironment;
  private Path m_configTemplatesDir;
  private Path m_configOverridesDir;
  private Path m_customizationOverridesDir;

  private TabServiceEnvironment(final ServiceEnvironment serviceEnvironment) {
    super(serviceEnvironment);
  }

  public ServiceEnvironment getServiceEnvironment() {
    return m_serviceEnvironment;
  }

  public Path getConfigTemplatesSourceDir() {
    return m_configTemplatesDir;
  }

  public Path getConfigTargetDir() {
    return m_serviceEnvironment.getConfigDir();
  }

  public Path getDefaultConfigOverridesFile() {
    // Overrides dir is the config dir, so a config name of "app" resolves to <configDir>/app.yml.
    return m_configOverridesDir.resolve(m_serviceEnvironment.getConfigName() + ".yml");
  }

  public Path getDefaultCustomizationOverridesFile() {
    return m_customizationOverridesDir.resolve(m_serviceEnvironment.getConfigName() + "-customization.yml");
  }

  public Path getConfigOverridesDir() {
    return m_configOverridesDir;
  }

  public Path getCustomizationOverridesDir() {
    return m_customizationOverridesDir;
  }

  public Path getBinDir() {
    return m_serviceEnvironment.getServiceDir().resolve("bin");
  }

  /**
   * Determine current user's wg-user root directory.
   * This is two levels above the data root of the environment manifest.
   *
   * @return a Path that points to the root directory.
   */
  public Path getWgUserRoot() {
    // For a data root of "/a/b/data" this gives "/a"; with fewer than two parent levels getParent
    // returns null, giving null or a NullPointerException.
    return Paths.get(m_serviceEnvironment.getEnvironmentManifest().getRoots().getData()).getParent().getParent();
  }

  public static TabServiceEnvironment newEnvironment(final ServiceEnvironment serviceEnvironment) {
    checkNotNull(serviceEnvironment);

    TabServiceEnvironment environment = new TabServiceEnvironment(serviceEnvironment);
    environment.m_serviceEnvironment = serviceEnvironment;

    environment.m_configTemplatesDir = serviceEnvironment.getServiceDir().resolve("templates");

    // Both override directories are the config directory, so the default override files sit beside
    // the target config.
    environment.m_configOverridesDir = serviceEnvironment.getConfigDir();
    environment.m_customizationOverridesDir = serviceEnvironment.getConfigDir();

    return environment;
  }

}
