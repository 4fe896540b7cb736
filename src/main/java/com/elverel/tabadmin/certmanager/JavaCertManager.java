/*
 * Carries out the certificate steps by running openssl and keytool as child processes. Empty-store
 * creation is the exception and uses the Java KeyStore API in this process. Each command goes
 * through run, which waits up to 60 seconds, collects the process output and turns a nonzero exit
 * code into an IOException carrying that output. The tool paths come from CertPathResolver, or
 * directly from the two-path constructor.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabProcessRunner;
import com.elverel.service.lineprocessorsink.StringSinkProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

/**
 * {@link IJavaCertManager} through the keytool and openssl programs.
 */
public class JavaCertManager implements IJavaCertManager {
    private final Path m_keytool;
    private final Path m_openssl;

    public JavaCertManager(ServiceEnvironment serviceEnvironment) {
        this(CertPathResolver.getKeytoolPath(serviceEnvironment), CertPathResolver.getOpenSSLPath(serviceEnvironment));
    }

    public JavaCertManager(Path keytool, Path openssl) {
        m_keytool = keytool;
        m_openssl = openssl;
    }

    @Override
    public void generatePkcs12FromCertAndKey(Path certPemFile, Path keyPemFile, Path pkcs12File, Path keyPasswordFile,
            Path storePasswordFile, String alias) throws Exception {
        // The file: sources make openssl read both passwords from files, so only their paths
        // appear on the command line. -name sets the entry's friendly name.
        run(m_openssl.toString(), "pkcs12", "-export", "-in", certPemFile.toString(), "-inkey", keyPemFile.toString(),
                "-passin", "file:" + keyPasswordFile, "-out", pkcs12File.toString(),
                "-passout", "file:" + storePasswordFile, "-name", alias);
    }

    @Override
    public void convertPkcs10CertFromPEMToDER(Path pemFile, Path derFile) throws Exception {
        run(m_openssl.toString(), "x509", "-in", pemFile.toString(), "-outform", "DER", "-out", derFile.toString());
    }

    @Override
    public void importDERCertIntoJavaKeystore(Path derFile, String alias, Path keystoreFile, String keystorePassword)
            throws Exception {
        // -noprompt lets keytool import without asking whether to trust the certificate. Here the
        // store password is passed as a plain argument.
        run(m_keytool.toString(), "-importcert", "-noprompt", "-alias", alias, "-file", derFile.toString(),
                "-keystore", keystoreFile.toString(), "-storepass", keystorePassword);
    }

    @Override
    public void createEmptyKeystoreFile(String keystoreType, Path keystoreFile, String keystorePassword)
            throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(keystoreType);
        // load(null, null) initializes an empty store. store below throws KeyStoreException on a
        // store that was never loaded.
        keyStore.load(null, null);
        // toAbsolutePath gives even a bare file name a parent directory to create.
        Files.createDirectories(keystoreFile.toAbsolutePath().getParent());
        // newOutputStream truncates by default, so any existing store at this path is replaced.
        try (OutputStream out = Files.newOutputStream(keystoreFile)) {
            keyStore.store(out, keystorePassword.toCharArray());
        }
    }

    @Override
    public void importPkcs12WithCertAndKeyIntoKeystore(Path destStorePasswordFile, Path destKeyPasswordFile,
            Path destKeystoreFile, Path pkcs12File, Path srcStorePasswordFile, String alias) throws Exception {
        // -alias limits the import to that one entry of the PKCS12 file. Each :file option reads
        // its password from the named file.
        run(m_keytool.toString(), "-importkeystore", "-noprompt", "-srckeystore", pkcs12File.toString(),
                "-srcstoretype", "PKCS12", "-srcstorepass:file", srcStorePasswordFile.toString(),
                "-destkeystore", destKeystoreFile.toString(), "-deststorepass:file", destStorePasswordFile.toString(),
                "-destkeypass:file", destKeyPasswordFile.toString(), "-alias", alias);
    }

    @Override
    public void deleteExistingCertFromJavaKeystore(String alias, Path keystoreFile, String keystorePassword)
            throws Exception {
        run(m_keytool.toString(), "-delete", "-noprompt", "-alias", alias, "-keystore", keystoreFile.toString(),
                "-storepass", keystorePassword);
    }

    private static void run(String... command) throws Exception {
        final StringBuilder output = new StringBuilder();
        final int result = TabProcessRunner.newInstance()
                .withLineProcessor(new StringSinkProcessor(output))
                .withCommands(command)
                .execute(60, TimeUnit.SECONDS);
        if (result != 0) {
            // command[0] is the tool path and command[1] its first argument; every caller passes
            // at least two. Example: a failing x509 conversion with exit code 1 gives "openssl
            // x509 failed with exit code 1: " followed by the captured output.
            throw new IOException(String.format("%s %s failed with exit code %d: %s",
                    command[0], command[1], result, output));
        }
    }
}
