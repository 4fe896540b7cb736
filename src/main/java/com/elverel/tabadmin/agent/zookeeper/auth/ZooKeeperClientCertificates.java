/*
 * Immutable holder of the keystore and truststore file names and their passwords, which a
 * ZooKeeper client needs for two-way SSL. equals and hashCode compare all four fields and tolerate
 * nulls, so two instances built from the same settings are interchangeable, including as map keys.
 */
package com.elverel.tabadmin.agent.zookeeper.auth;

import java.util.Objects;

/**
 * The PKCS12 client keystore and the truststore a ZooKeeper client uses for two-way SSL.
 */
public final class ZooKeeperClientCertificates
{
    private final String m_keystoreFilename;
    private final String m_keystorePassword;
    private final String m_truststoreFilename;
    private final String m_truststorePassword;

    public ZooKeeperClientCertificates(String keystoreFilename, String keystorePassword,
                                       String truststoreFilename, String truststorePassword)
    {
        m_keystoreFilename = keystoreFilename;
        m_keystorePassword = keystorePassword;
        m_truststoreFilename = truststoreFilename;
        m_truststorePassword = truststorePassword;
    }

    public String getKeystoreFilename()
    {
        return m_keystoreFilename;
    }

    public String getKeystorePassword()
    {
        return m_keystorePassword;
    }

    public String getTruststoreFilename()
    {
        return m_truststoreFilename;
    }

    public String getTruststorePassword()
    {
        return m_truststorePassword;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also rejects null, and because the class is final no subclass can break
        // symmetry.
        if (!(o instanceof ZooKeeperClientCertificates))
        {
            return false;
        }
        ZooKeeperClientCertificates other = (ZooKeeperClientCertificates) o;
        return Objects.equals(m_keystoreFilename, other.m_keystoreFilename)
               && Objects.equals(m_keystorePassword, other.m_keystorePassword)
               && Objects.equals(m_truststoreFilename, other.m_truststoreFilename)
               && Objects.equals(m_truststorePassword, other.m_truststorePassword);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, so equal instances always produce
        // equal hash codes.
        return Objects.hash(m_keystoreFilename, m_keystorePassword, m_truststoreFilename, m_truststorePassword);
    }
}
