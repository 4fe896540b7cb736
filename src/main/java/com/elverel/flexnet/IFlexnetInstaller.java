package com.elverel.flexnet;

/**
 * Obtain implementations from FlexNetInstallerFactory, which picks one for the current platform.
 */
public interface IFlexnetInstaller {

    /**
     * Installs flexnet if it is not already installed.
     * @param runAsUser the user the flexnet license service will run as.
     */
    public void install(String runAsUser);

    /**
     * Starts up flexnet.
     * @param runAsUser the user the flexnet license service will run as.  Can be null if already installed.
     */
    public void start(String runAsUser);

}
