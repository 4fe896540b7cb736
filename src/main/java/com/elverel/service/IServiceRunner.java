package com.elverel.service;

/**
 * Defines contract for the classes, responsible for running service.
 */
public interface IServiceRunner {

  /**
   * Runs the service.
   */
  void run();

}
