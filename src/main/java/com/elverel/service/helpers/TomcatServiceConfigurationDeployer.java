/*
 * Prepares the data directory of a Tomcat-based service for the service to run. deploy first runs
 * the parent deployment, then creates the webapps, work and conf folders and any folder added
 * through createFolderInDataDirectory. On install it empties webapps, work and lib, and deploys
 * the WAR when running in an independent Linux service container. It then calls deployJmxFiles,
 * copies the conf template, rewrites server.xml and logging.properties with this instance's port
 * and log names, and calls configureFirewallSettings. Helper methods copy jars from a package
 * under the service directory into lib without overwriting, and most failures are wrapped in
 * ConfigurationException with a result code.
 */
package com.elverel.service.helpers;

import com.google.common.collect.Sets;
import com.sun.jna.Platform;
import com.elverel.environment.ContainerEnvironmentInfo;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.AppConfigUtils;
import com.elverel.tabadmin.configuration.AppFileCustomizer;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys configuration settings for Tomcat based services
 */
public class TomcatServiceConfigurationDeployer extends ServiceConfigurationDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatServiceConfigurationDeployer.class);
    protected static final String TOMCAT_CONF_DIRECTORY = "conf";
    protected static final String BASE_LIB_DIRECTORY = "lib";
    protected static final String BASE_WAR_DIRECTORY = "webapps";
    private static final String TOMCAT_WORK_DIRECTORY = "work";
    /**
     * Folder names created under the data directory by createTomcatDirectories. It is a mutable
     * hash set, so a duplicate name is stored once and the folders are created in no fixed order.
     */
    protected Set<String> m_tomcatDirectories;
    protected final TabServiceEnvironment m_tabServiceEnvironment;
    protected final String m_serviceName;

    public TomcatServiceConfigurationDeployer(final TabServiceEnvironment tabServiceEnvironment) {
        super(tabServiceEnvironment);
        this.m_tomcatDirectories = Sets.newHashSet(BASE_WAR_DIRECTORY,
                TOMCAT_WORK_DIRECTORY,
                TOMCAT_CONF_DIRECTORY);
        // Both values are read through the parent's getters after super() has run, so they hold
        // what the parent was set up with.
        this.m_tabServiceEnvironment = getTabServiceEnvironment();
        this.m_serviceName = getServiceName();
    }

    /**
     * Order matters: directories are created before the install-time clearing, so the work
     * directory exists when it is emptied. The conf template is copied before the per-instance
     * files are written over it.
     */
    public void deploy(final boolean isInstall, final boolean writeProperties, final boolean isServiceRunning) throws Exception {
        super.deploy(isInstall, writeProperties);
        createTomcatDirectories();

        if (isInstall) {
            // The pattern ".*" matches every entry name, so all WAR files and unpacked directories
            // in webapps are removed.
            clearWebApps(".*");
            clearWorkDir();
            clearLibDir();
            deployWarIfInIndependentContainer();
        }

        deployJmxFiles();

        populateTomcatConfDirectory();

        configureFirewallSettings();
    }

    /**
     * Defaults to the service name. A subclass can override it to pick another WAR base name.
     */
    protected String getWarBaseName() {
        return m_serviceName;
    }

    /**
     * Adds the specified folder to a list of directories that will be created
     * next to webapp dir when deploying service configuration. Note : this should
     * be called before deplay function is triggered as every sub-class needs those
     * directories at that time.
     * @param folderName
     */
    protected void createFolderInDataDirectory(String folderName)
    {
        // Only folders added before deploy runs are created, because createTomcatDirectories reads
        // the set during deploy.
        m_tomcatDirectories.add(folderName);
    }

    public String getUnpackedWarDirNameFromWarPath(Path pathToWar) {
        // Only a trailing ".war" is removed. For example, "app.war" gives "app", while
        // "app.war.bak" is returned unchanged.
        return pathToWar.getFileName().toString().replaceAll("\\.war$", "");
    }

    /**
     * Removes Tomcat files in the webapps directory that match a regex.
     * @param fileFilterRegex - a Java regex
     */
    public void clearWebApps(String fileFilterRegex) {
        Path dataDirectory = m_tabServiceEnvironment.getDataDir();

        try {
            // A missing webapps directory raises NoSuchFileException, which is caught below and
            // treated as nothing to clear.
            Path webappsDir = dataDirectory.resolve(BASE_WAR_DIRECTORY);
            LOGGER.info("Clearing war files from Tomcat webapps dir {} using file filter regex: {}"
                    , webappsDir, fileFilterRegex);

            // String.matches must match the whole file name, not just part of it, and the path is
            // not included. For example, the regex "app" matches an entry named "app" but not
            // "app.war".
            try (DirectoryStream<Path> webapps = Files.newDirectoryStream(webappsDir, path -> path.getFileName().toString().matches(fileFilterRegex))) {
                for(Path webappPath : webapps) {
                    try {
                        // forceDelete removes directories recursively. An entry that disappears
                        // between listing and deletion throws FileNotFoundException, which is
                        // ignored.
                        FileUtils.forceDelete(webappPath.toFile());
                    } catch (FileNotFoundException e) {
                        // Ignore error, this is ok as long as the target file does not exist
                    }
                }
            }
        } catch (java.nio.file.NoSuchFileException e) {
          // Ignore error, this is ok as long as the target file does not exist
        } catch (DirectoryIteratorException ex) {
            // DirectoryIteratorException wraps an I/O error raised while iterating the stream. Its
            // cause is passed on with the same result code as other clearing failures.
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_CLEAR_BASE_WAR_DIR,
                    "Could not clear Tomcat files in the webapps directory. Check that a server is stopped. Cause: {}",
                    ex.getCause());
        } catch (IOException e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_CLEAR_BASE_WAR_DIR,
                    "Could not clear Tomcat webapps directory. Check that a server is stopped.", e);
        }
    }

    protected void deployWarIfInIndependentContainer() {
        if( isIndependentContainer() ) {
            LOGGER.info("Deploying WAR on install as this is in an independent service container.");
            new TomcatServiceWarDeployer(this).deployWar();
        }
    }

    protected boolean isIndependentContainer() {
        return Platform.isLinux() && ContainerEnvironmentInfo.isIndependentServiceContainer();
    }

    /**
     * Clears an unpacked WAR dir in preparation for unpacking a new one.
     */
    protected void clearUnpackedWarDirBeforeDeployingNewWar(Path destWar) {
        String regexFormat = "%s$";
        // For example, a destWar of ".../myapp.war" gives the regex "myapp$". Because of
        // whole-name matching, this removes only the unpacked "myapp" entry and leaves "myapp.war"
        // in place.
        clearWebApps(String.format(regexFormat, getUnpackedWarDirNameFromWarPath(destWar)));
    }

    protected void createTomcatDirectories() {
        Path dataDirectory = m_tabServiceEnvironment.getDataDir();

        try {
            // createDirectories also creates missing parents and does nothing for existing
            // folders, so a repeated deploy is harmless.
            for (String folder : m_tomcatDirectories)
                Files.createDirectories(dataDirectory.resolve(folder));

        } catch (IOException e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_CREATE_TOMCAT_DIR,
                    "Could not initialize directory", e);
        }
    }

    protected void clearWorkDir() {
        Path dataDirectory = m_tabServiceEnvironment.getDataDir();
        try {
            Path workDir = dataDirectory.resolve(TOMCAT_WORK_DIRECTORY);
            LOGGER.info("Clearing Tomcat work dir {}.", workDir);
            // cleanDirectory deletes the contents but keeps the work directory itself. A failure
            // is reported with the FAILED_CREATE_TOMCAT_DIR result code.
            FileUtils.cleanDirectory(workDir.toFile());
        } catch (IOException e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_CREATE_TOMCAT_DIR,
                    "Could not clear Tomcat work directory.", e);
        }
    }

    protected void clearLibDir() {
        Path dataDirectory = m_tabServiceEnvironment.getDataDir();
        Path libDir = dataDirectory.resolve(BASE_LIB_DIRECTORY);

        // lib is not among the folders created above, so its existence is checked first. A
        // clearing failure is only logged, and the install goes on.
        if (libDir.toFile().exists()) {
            try {
                LOGGER.info("Clearing service lib dir {}.", libDir);
                FileUtils.cleanDirectory(libDir.toFile());
            } catch (IOException e) {
                LOGGER.warn("Could not clear service lib directory " + libDir, e);
            }
        }
    }

    protected void populateTomcatConfDirectory() {
        // The template lives at <templates source>/<service name>/template/conf, while the
        // per-instance sources come from the config target directory.
        Path sourceTemplateDir = m_tabServiceEnvironment.getConfigTemplatesSourceDir().resolve(m_serviceName).resolve("template").resolve("conf");
        Path targetDir = m_tabServiceEnvironment.getDataDir().resolve(TOMCAT_CONF_DIRECTORY);
        Path sourceConfigDir = m_tabServiceEnvironment.getConfigTargetDir();

        try {
            // copyDirectory creates the target if needed and overwrites files with the same name.
            // server.xml and logging.properties are then written afterwards, so they replace any
            // template copies.
            FileUtils.copyDirectory(sourceTemplateDir.toFile(), targetDir.toFile());
            createInstanceSpecificConfFiles(sourceConfigDir, targetDir);
        } catch (IOException e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_WRITE_SERVICE_CONF_FILES,
                    "Creating process specific files failed: " + e.getMessage(), e);
        }
    }

    protected void createInstanceSpecificLoggingPropertiesFile(Path sourceConfigDir, Path targetDir, String nodeId, int processId) throws IOException {
        AppFileCustomizer loggingPropsCustomizer = new AppFileCustomizer(sourceConfigDir.resolve("logging.properties"),
                targetDir.resolve("logging.properties")) {

            @Override
                public String replace(String s) {
                    // replaceAll treats the first argument as a regex. For example, service "svc",
                    // node "n1" and instance 2 turn "tomcat-0" into "tomcat_svc_n1-2" everywhere
                    // in the file.
                    return s.replaceAll("tomcat-0", String.format("tomcat_%s_%s-%d", m_serviceName, nodeId, processId));
                            }
        };

        AppConfigUtils.populatePlaceholderFile(loggingPropsCustomizer);
    }

    protected void createInstanceSpecificServerXmlFile(Path sourceConfigDir, Path targetDir, int processId) throws IOException {
        String baseName = m_tabServiceEnvironment.getBaseName();
        PortConfigurationExtractor portConfiguration = new PortConfigurationExtractor(getAppConfig());
        // The port is looked up in the app configuration by the environment's base name and this
        // instance id.
        final int port = portConfiguration.getPrimaryPortForServiceInstance(baseName, processId);

        LOGGER.debug("Swapping INSERT_PORT_HERE with port {}", port);
        AppFileCustomizer serverXmlCustomizer = new AppFileCustomizer(sourceConfigDir.resolve("server.xml"), targetDir.resolve("server.xml")) {

            @Override
            public String replace(String s) {
                // Every INSERT_PORT_HERE in server.xml becomes the port, for example 8080.
                return s.replaceAll("INSERT_PORT_HERE", Long.toString(port));
            }
        };

        AppConfigUtils.populatePlaceholderFile(serverXmlCustomizer);
    }

    protected void createInstanceSpecificConfFiles(Path sourceConfigDir, final Path targetDir) throws IOException {
        // The instance id serves as the process id in both the server.xml port lookup and the
        // logging name.
        final int processId = m_tabServiceEnvironment.getInstanceId();
        final String nodeId = m_tabServiceEnvironment.getEnvironmentManifest().getNodeId();

        createInstanceSpecificServerXmlFile(sourceConfigDir, targetDir, processId);

        createInstanceSpecificLoggingPropertiesFile(sourceConfigDir, targetDir, nodeId, processId);
    }

    /**
     * Deploys the source file to the lib dir
     *
     * @param fileToDeploy
     *      The source file
     * @throws IOException
     * If the file could not be copied
     */
    protected void deployFileToLibDir(Path fileToDeploy) throws IOException {
        Path dataDir = this.m_tabServiceEnvironment.getDataDir();
        Path libDir = dataDir.resolve("lib");
        Path targetFilePath = libDir.resolve(fileToDeploy.getFileName());

        // If the file already exists overwriting is not permitted
        if (!Files.exists(targetFilePath)) {
            // REPLACE_EXISTING does not come into play after the existence check, so an existing
            // jar is kept as it is.
            Files.copy(fileToDeploy, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info(String.format("Deployed file %s successfully", targetFilePath.toString()));
        }
    }

    /**
     * Deploys all the necessary jar files to support Log4j
     */
    public void deploySharedLoggingJars(String jarPackage) {
        try {
            // Any failure here, including a missing package directory, becomes a
            // ConfigurationException. This is unlike deployAllSharedJarsIfPackageExists.
            Path serviceLibDir = this.m_tabServiceEnvironment.getServiceDir().resolve(jarPackage);

            // Four glob families are copied in turn, and a file is skipped if its name is already
            // in lib.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(serviceLibDir, "log4j-api-*")) {
                for (Path fileToDeploy : dirStream)
                    deployFileToLibDir(fileToDeploy);
            }

            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(serviceLibDir, "log4j-core-*")) {
                for (Path fileToDeploy : dirStream)
                    deployFileToLibDir(fileToDeploy);
            }

            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(serviceLibDir, "log4j-slf4j-impl-*")) {
                for (Path fileToDeploy : dirStream)
                    deployFileToLibDir(fileToDeploy);
            }

            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(serviceLibDir, "slf4j-api-*")) {
                for (Path fileToDeploy : dirStream)
                    deployFileToLibDir(fileToDeploy);
            }
        } catch (Exception ex) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_LOGGING_JARS,
                    "Error deploying logging jars - " + ex.getMessage(), ex);
        }
    }

    /**
     * Deploys all the necessary jar files from jar package
     */
    public void deployAllSharedJarsIfPackageExists(String jarPackage) {
        // The package is resolved under the service directory, and every entry ending in ".jar" is
        // copied to lib.
        Path serviceLibDir = this.m_tabServiceEnvironment.getServiceDir().resolve(jarPackage);

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(serviceLibDir, "*.jar")) {
            for (Path fileToDeploy : dirStream)
                deployFileToLibDir(fileToDeploy);
        } catch (NoSuchFileException e) {
            // A missing package directory is logged and skipped rather than failing the deploy.
            LOGGER.info("Package '{}' does not exist so jars from that package will not be deployed", jarPackage);
        } catch (Exception ex) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_LOGGING_JARS,
                               "Error deploying logging jars - " + ex.getMessage(), ex);
        }
    }
}
