package com.elverel.service;

/**
 * Callback interface, invoked with a system process.
 */
public interface ISystemProcessCallback {

  /**
   * Invoked with the process.
   *
   * @param process Process.
   */
  void callback(ISystemProcess process);
}
