/*
 * Abstract factory whose single method creates a ControlServiceApp for a given service
 * environment.
 */
package com.elverel.service.control;

import com.elverel.service.ServiceEnvironment;

public abstract class ControlServiceAppFactory {

  public abstract ControlServiceApp newInstance(ServiceEnvironment serviceEnvironment);
}
