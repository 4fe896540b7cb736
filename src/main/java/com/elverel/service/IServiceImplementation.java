package com.elverel.service;

/**
 * Internal service implementation interface. This interface is implemented by the actual service.
 */
public interface IServiceImplementation {

  /**
   * Starts the service.
   * <p/>
   * This method is called by the infrastructure to start the service functionality.
   */
  void start();

  /**
   * Stops the service.
   * <p/>
   * This method is called by the infrastructure to stop the service.
   */
  void stop();

}
