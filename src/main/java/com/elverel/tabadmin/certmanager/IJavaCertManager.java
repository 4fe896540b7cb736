/*
 * Declares the steps that turn PEM certificate and key files into Java stores: bundle a
 * certificate and key into PKCS12, convert a PEM certificate to DER, create an empty store, import
 * a DER certificate or a PKCS12 bundle, and delete an alias. Some steps take passwords as files
 * and others as strings, and every step may throw.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;

/**
 * Builds the Java key stores and trust stores of a service from PEM certificates and keys.
 */
public interface IJavaCertManager {

    void generatePkcs12FromCertAndKey(Path certPemFile, Path keyPemFile, Path pkcs12File, Path keyPasswordFile,
            Path storePasswordFile, String alias) throws Exception;

    void convertPkcs10CertFromPEMToDER(Path pemFile, Path derFile) throws Exception;

    void importDERCertIntoJavaKeystore(Path derFile, String alias, Path keystoreFile, String keystorePassword)
            throws Exception;

    void createEmptyKeystoreFile(String keystoreType, Path keystoreFile, String keystorePassword) throws Exception;

    void importPkcs12WithCertAndKeyIntoKeystore(Path destStorePasswordFile, Path destKeyPasswordFile,
            Path destKeystoreFile, Path pkcs12File, Path srcStorePasswordFile, String alias) throws Exception;

    void deleteExistingCertFromJavaKeystore(String alias, Path keystoreFile, String keystorePassword) throws Exception;
}
