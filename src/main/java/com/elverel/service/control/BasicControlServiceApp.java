package com.elverel.service.control;

import com.elverel.service.ServiceEnvironment;

/**
 * The control app of a service that has no configuration files of its own. Its main runs the command
 * named by the first argument on the service directory given by -DserviceDirectoryOverride.
 */
public class BasicControlServiceApp extends ControlServiceApp {

    public BasicControlServiceApp(ServiceEnvironment environment, boolean exitOnConfigurationCompleted) {
        super(environment, exitOnConfigurationCompleted);
    }

    @Override
    protected boolean isJavaService() {
        // Not a Java service, so the steps gated on isJavaService are skipped: the Java trust
        // store and the buildAndWriteNewRelicConfig output.
        return false;
    }

    @Override
    protected void generateExtendedConfigurationFiles(boolean fromInstall) {
    }

    public static void main(String[] args) {
        executeCommandWithApp(new ControlServiceAppFactory() {
            @Override
            public ControlServiceApp newInstance(ServiceEnvironment serviceEnvironment) {
                // true makes configure end with System.exit carrying the result code.
                return new BasicControlServiceApp(serviceEnvironment, true);
            }
        }, args);
    }
}
