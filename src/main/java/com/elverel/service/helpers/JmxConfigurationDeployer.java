/*
 * Writes the JMX password and access files when the JMX security helper reports security enabled,
 * and restricts each file to a single account. deployAccessAndPasswordFiles first deletes any
 * existing pair. Then, only if service.jmx_enabled is true, it salts and hashes the JMX user's
 * password with SHA3-512 and writes both files through writeToFileWithPermissions, which applies
 * setJmxFilePermissions right after each write. On Windows the owner and ACL go to the account
 * that getUsername picks for the RunAsUserType given at construction; on other platforms the POSIX
 * mode rw------- is used.
 */
package com.elverel.service.helpers;

import com.sun.jna.Platform;
import com.elverel.commandline.commons.MiscUtils;
import com.elverel.security.IRunAsUserProvider;
import com.elverel.security.RunAsUserProviderFactory;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxConfigurationDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmxConfigurationDeployer.class);
    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationSettings m_appConfig;

    /**
     * Picks which run-as account getUsername returns; it matters only on the Windows branch of
     * setJmxFilePermissions.
     */
    private final RunAsUserType m_userType;

    public enum RunAsUserType {
        NETWORK_SERVICE,
        PRIVILEGED_USER,
        TABSVC_USER;
    }

    public JmxConfigurationDeployer(ServiceEnvironment serviceEnvironment,
            IConfigurationSettings appConfig,
            RunAsUserType userType) {
        m_serviceEnvironment = serviceEnvironment;
        m_appConfig = appConfig;
        m_userType = userType;
    }

    public void deployAccessAndPasswordFiles() throws IOException, NoSuchAlgorithmException {
        final JmxSecurityHelper securityHelper = new JmxSecurityHelper(m_appConfig);

        if (securityHelper.isJMXSecurityEnabled()) {
            final Path passwordFilePath = securityHelper.getJmxPasswordFilePath();
            final Path accessFilePath = securityHelper.getJmxAccessFilePath();

            // A failed deletion is only logged, so deployment goes on and the files are rewritten
            // below when JMX is enabled.
            try {
                if (passwordFilePath.toFile().exists()) {
                    FileUtils.forceDelete(passwordFilePath.toFile());
                }
                if (accessFilePath.toFile().exists()) {
                    FileUtils.forceDelete(accessFilePath.toFile());
                }
            } catch (IOException e) {
                LOGGER.error("Error when deleting JMX files, attempting to continue", e);
            }

            // When security is on but service.jmx_enabled is false, the deletions above leave both
            // files absent.
            if (m_appConfig.getBoolean("service.jmx_enabled")) {
                LOGGER.info("Deploying JMX password and access files");
                byte[] salt = generateSalt();

                byte[] hashedPassword = getHashedPassword(securityHelper.getJmxUserPassword(), salt);

                // Each password line is the user name, a tab, the Base64 salt, the Base64 hash and
                // the algorithm name, separated by spaces; a 16-byte salt encodes to 24 characters
                // and the 64-byte SHA3-512 digest to 88.
                writeToFileWithPermissions(
                    passwordFilePath,
                    String.format(
                        "%s\t%s %s %s",
                        securityHelper.getJmxUserName(),
                        Base64.getEncoder().encodeToString(salt),
                        Base64.getEncoder().encodeToString(hashedPassword),
                        "SHA3-512"));
                // The access line is the user name, a tab and the access level from the security
                // helper.
                writeToFileWithPermissions(
                    accessFilePath,
                    String.format(
                        "%s\t%s",
                        securityHelper.getJmxUserName(),
                        securityHelper.getJmxUserAccess()));
            }
        }
    }

    private void writeToFileWithPermissions(Path path, String content) throws IOException {
        FileUtils.writeStringToFile(path.toFile(), content, StandardCharsets.UTF_8);
        setJmxFilePermissions(path);
    }

    public void setJmxFilePermissions(Path path) throws IOException {
        LOGGER.debug("Setting restricted permissions on {}", path);
        if (Platform.isWindows()) {
            // on Windows, set the owner of the file to be the run-as user, and restrict the ACL rights to
            // that user.
            Files.setOwner(path, MiscUtils.lookupUserPrincipal(getUsername()));
            final AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
            view.setAcl(MiscUtils.createWindowsRestrictedAccessAttr(MiscUtils.lookupUserPrincipal(getUsername())).value());
        } else {
            // otherwise, set file permissions to just the owner having read and write access.
            final PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            view.setPermissions(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")).value());
        }
    }

    /**
     * The salt is fed before the UTF-8 password bytes, so the digest is SHA3-512(salt followed by
     * password); any check must join them in the same order, and NoSuchAlgorithmException surfaces
     * if the runtime lacks SHA3-512.
     */
    private byte[] getHashedPassword(String password, byte[] salt) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA3-512");
        digest.update(salt);
        return digest.digest(password.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] generateSalt() {
        // Random 16-byte salt from a cryptographically secure source.
        SecureRandom random = new SecureRandom();
        // A fresh salt is drawn on each deploy, so the stored hash changes every run even when the
        // password does not.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return salt;
    }

    public String getUsername() {
        // use the run-as-user provider to get correct account name
        final IRunAsUserProvider userProvider = RunAsUserProviderFactory.newInstance(m_appConfig);
        String username = "";
        // Each RunAsUserType constant has its own case, so the empty starting value is always
        // replaced by the provider's answer.
        switch (m_userType) {
            case NETWORK_SERVICE:
                username = userProvider.getNetworkServiceAccountName();
                break;
            case PRIVILEGED_USER:
                username = userProvider.getPrivilegedAccountName();
                break;
            case TABSVC_USER:
                username = userProvider.getTabSvcAccountName();
                break;
        }
        // The run-as name .\LocalSystem, in any letter case, is turned into SYSTEM before it
        // reaches the Windows principal lookup.
        if (username.equalsIgnoreCase(".\\LocalSystem")) username = "SYSTEM";
        return username;
    }
}
