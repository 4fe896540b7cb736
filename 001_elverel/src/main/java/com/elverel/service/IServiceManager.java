package com.elverel.service;

/**
 * Defines contract for the classes, that perform installation and control operations with the services.
 */
public interface IServiceManager {


  //----------------------------------------------------------------------------
  // Nested types
  //----------------------------------------------------------------------------

  enum ServiceManagerType {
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
   * Installs the service with the specified parameters.
   *
   * @param serviceName
   *          Name of the service to install.
   * @param serviceDesc
   *          Description of the service to install.
   */
  void install(String serviceName, String serviceDesc);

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
