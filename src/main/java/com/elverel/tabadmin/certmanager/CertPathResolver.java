package com.elverel.tabadmin.certmanager;

import com.elverel.service.ServiceEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class CertPathResolver {
    private CertPathResolver() {
    }

    /** The keytool of the running Java. */
    public static Path getKeytoolPath(ServiceEnvironment serviceEnvironment) {
        // java.home points to the Java running this process, so the keytool matches that Java.
        return Paths.get(System.getProperty("java.home"), "bin", "keytool");
    }

    /** The openssl found on the PATH. */
    public static Path getOpenSSLPath(ServiceEnvironment serviceEnvironment) {
        // A bare name is looked up on the PATH when the process starts.
        return Paths.get("openssl");
    }
}
