package com.elverel.service;

/**
 * Defines contract for the classes, that perform installation and control operations with the services.
 */
public interface IServiceManager {


  //----------------------------------------------------------------------------
  // Nested types
  //----------------------------------------------------------------------------

  enum ServiceManagerType {
    /**
     * name() and valueOf use these identifiers as written, so renaming one changes its text form.
     */
    TabSvc,
    System;
    }


  //----------------------------------------------------------------------------
  // Abstract methods
  //----------------------------------------------------------------------------

  /**
   * Enables the service.
   */
  void enable();

  /**
   * Disables the service.
   */
  void disable();

  /**
   * Restarts the service.
   */
  void restart();

  /**
   * Installs the service.
   */
  void install();

  /**
   * Installs the service to run as the specified user.
   *
   * @param username
   *          User name that will be used to run the service.
   * @param password
   *          Password used to run the service.
   */
  default void install(String username, String password) {
    // Defaults to the production-level restart policy and to starting the service after install.
    install(username, password, true, true);
  }

  /**
   * Installs the service to run as the specified user.
   *
   * @param productionLevelServiceReliability
   *          Whether the service is installed with the production-level restart policy.
   */
  default void install(String username, String password, boolean productionLevelServiceReliability) {
    install(username, password, productionLevelServiceReliability, true);
  }

  /**
   * Installs the service to run as the specified user.
   *
   * @param productionLevelServiceReliability
   *          Whether the service is installed with the production-level restart policy.
   * @param startServiceAfterInstall
   *          Whether the service is started once installed.
   */
  default void install(String username, String password, boolean productionLevelServiceReliability,
      boolean startServiceAfterInstall) {
    // Every install overload with credentials ends here. An implementation that does not override
    // this form throws for all of them.
    throw new UnsupportedOperationException();
  }

  /**
   * @return the action that undoes {@link #install(String, String, boolean)}.
   */
  default Runnable getRollbackInstallAction(String username, String password,
      boolean productionLevelServiceReliability) {
    // By default there is nothing to undo. An implementation that overrides install needs its own
    // rollback here.
    return () -> { };
  }

  /**
   * Checks whether the service is installed.
   */
  default boolean isInstalled() {
    // Callers can rely on this only when the implementation overrides it. The default always
    // throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Uninstalls service.
   */
  void uninstall();

  /**
   * Checks whether the service is running.
   * @return
   *          {@code true} if the process is running, otherwise {@code false}.
   */
  boolean isRunning();
}
