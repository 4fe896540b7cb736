package com.elverel.service;

/**
 * A testing hook, to allow us to intercept commands executed through the Cmd mechanism
 *
 */
public interface ICommandsHook {

    /**
     * SystemServiceManagerCommands object to be used in place of the default ones.
     * @return the commands object to use
     */
    SystemServiceManagerCommands executingCommandClassHook();
}
