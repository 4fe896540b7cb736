/*
 * Derives the configuration keys, alias and file locations of one ActiveMQ TLS side, CLIENT or
 * SERVER, from its lower-cased type name. Setting getters read activemqserver.ssl.<type>.<name>
 * from the injected configuration. The getters for generated files place <type><suffix> files in
 * one working directory under the data directory. getCertTypesToImport pairs each side with the
 * other, so the server's trust store takes the client certificate and the client's takes the
 * server certificate.
 */
package com.elverel.tabadmin.certmanager;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Locale;

/**
 * The certificate, key and stores of one side of ActiveMQ's TLS: {@code activemqserver.ssl.<type>.*} keys,
 * working files in {@code <dataDir>/activemqserver-certs}.
 */
public class ActiveMQServerSecurityHelper {
    public enum ActiveMQServerCertType {
        CLIENT,
        SERVER
    }

    private final ActiveMQServerCertType m_certType;
    private final Path m_dataDir;
    private final IConfigurationSettings m_config;

    public ActiveMQServerSecurityHelper(ActiveMQServerCertType certType, Path dataDir, IConfigurationSettings config) {
        m_certType = certType;
        m_dataDir = dataDir;
        m_config = config;
    }

    /**
     * @return the types whose certificates the trust store of the given type holds: each side trusts the other
     */
    public static Collection<ActiveMQServerCertType> getCertTypesToImport(ActiveMQServerCertType certType) {
        // The enum has two values, so the mapping is total: CLIENT gives SERVER and SERVER gives
        // CLIENT. The returned list is immutable.
        return ImmutableList.of(certType == ActiveMQServerCertType.CLIENT
                ? ActiveMQServerCertType.SERVER
                : ActiveMQServerCertType.CLIENT);
    }

    public Path getKeystoreFilePath() {
        return Paths.get(getSetting("keystore.file"));
    }

    public Path getTruststoreFilePath() {
        return Paths.get(getSetting("truststore.file"));
    }

    public String getKeystoreType() {
        return "pkcs12";
    }

    public String getKeyPassword() {
        return getSetting("key.password");
    }

    public String getTruststorePassword() {
        return getSetting("truststore.password");
    }

    public String getCertAlias() {
        return "activemq-" + getTypeName();
    }

    public byte[] getCertBytes() {
        // PEM is base64 text with ASCII header lines, so US_ASCII turns the configured text into
        // the exact file bytes.
        return getSetting("cert.bytes").getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] getKeyBytes() {
        return getSetting("key.bytes").getBytes(StandardCharsets.US_ASCII);
    }

    public Path getActiveMQServerCertGenerationDir() {
        return m_dataDir.resolve("activemqserver-certs");
    }

    public Path getCertFilePath() {
        return getGeneratedFile(".pem");
    }

    public Path getDerCertFilePath() {
        return getGeneratedFile(".der");
    }

    public Path getKeyFilePath() {
        return getGeneratedFile(".key");
    }

    public Path getKeyPasswordFilePath() {
        return getGeneratedFile(".key.password");
    }

    public Path getKeystorePasswordFilePath() {
        return getGeneratedFile(".keystore.password");
    }

    public Path getPkcs12FilePath() {
        return getGeneratedFile(".p12");
    }

    private Path getGeneratedFile(String suffix) {
        // Example: for SERVER and ".p12" this resolves to
        // <dataDir>/activemqserver-certs/server.p12.
        return getActiveMQServerCertGenerationDir().resolve(getTypeName() + suffix);
    }

    private String getSetting(String name) {
        // Example: for CLIENT and "key.password" the key read is
        // activemqserver.ssl.client.key.password.
        return m_config.getString("activemqserver.ssl." + getTypeName() + "." + name);
    }

    private String getTypeName() {
        // Locale.ROOT keeps the lower-casing independent of the default locale. Under a Turkish
        // locale, CLIENT would otherwise lower-case to a dotless-i form and break every key and
        // file name built from it.
        return m_certType.name().toLowerCase(Locale.ROOT);
    }
}
