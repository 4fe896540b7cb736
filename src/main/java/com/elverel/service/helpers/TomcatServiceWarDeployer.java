package com.elverel.service.helpers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Preconditions;
import com.elverel.service.Json;
import com.elverel.productversion.ProductVersion;
import com.elverel.service.IDependencyList;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for deploying the war file for a given service to Tomcat's webapps directory.
 * <p>
 * Skinny wars (wars whose dependencies are listed by an IDependencyList module or a .war-classpath.json file)
 * are turned into fat wars before being copied. See getWarWithDependencies.
 */
public class TomcatServiceWarDeployer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatServiceWarDeployer.class);
    /**
     * Tied to the build string, so a new build finds no touch file and always redeploys once.
     */
    public static final String TOUCH_FILE_NAME = ProductVersion.getBuildString() + ".touch";

    protected final TabServiceEnvironment m_tabServiceEnvironment;
    protected static final String BASE_WAR_DIRECTORY = "webapps";
    /**
     * Filled lazily, so each war name's type and dependencies are determined at most once per
     * deployer.
     */
    private Map<String, War> m_warCache;  // war dir name to War

    private final String m_warBaseName;
    private final TomcatServiceConfigurationDeployer m_configDeployer;

    public TomcatServiceWarDeployer(TomcatServiceConfigurationDeployer configDeployer) {
        m_tabServiceEnvironment = configDeployer.getTabServiceEnvironment();
        m_warBaseName = configDeployer.getWarBaseName();
        m_configDeployer = configDeployer;
        m_warCache = new HashMap<>();
    }

    /**
     * Make sure this service's war has been deployed to tableau data's tomcat webapps.
     */
    public void deployWar() {
        deployWarFile(getWarFileSrc());
    }

    /**
     * Return the src war in this service's directory
     * @return war file src path
     */
    private Path getWarFileSrc() {
        String warBasename = getWarBaseName();
        return m_tabServiceEnvironment.getServiceDir().resolve(warBasename).resolve(warBasename + ".war");
    }

    /**
     * Return the internal base name for this war
     * @return the war base name
     */
    protected String getWarBaseName() {
        return m_warBaseName;
    }

    /**
     * Deploys the given warFile to the webapps directory.
     * Overwrites the destination war file if:
     *  1) the touch file for the current version doesn't exist
     *  2) the src war or any of its dependencies are newer than the destination
     */
    public void deployWarFile(Path warFile) {
        Path warFileDest = getWarFileDest(warFile.getFileName().toString());
        deployWarFile(warFile, warFileDest);
    }

    /**
     * Default path in tableau-data to deploy this war to
     * @param destWarName file name of the destination war
     * @return path to deploy to
     */
    protected Path getWarFileDest(String destWarName) {
        Path dataDir = m_tabServiceEnvironment.getDataDir();
        return dataDir.resolve(BASE_WAR_DIRECTORY).resolve(destWarName);
    }

    /**
     * Deploys the given warFile to the given destination
     * Overwrites the destination war file if:
     * 1) the touch file for the current version doesn't exist
     * 2) the src war or any of its dependencies are newer than the destination
     */
    protected void deployWarFile(Path warFileSrc, Path warFileDest) {
        /**
         * If the destination is up to date and the touch file has been created by the current version (which
         * indicates that the current version has been successfully deployed *and spun up*), then skip the war deploy
         * since it's a no-op.
         */
        if (thisVersionOfTheWarHasStartedSuccessfully() && !isSrcWarOrItsDependenciesNewerThanDest(warFileSrc, warFileDest)) {
            LOGGER.info("Skipping war deployment as an up-to-date war that has started successfully already exists.");
            return;
        }
        LOGGER.info("Deploying WAR file: {} as: {}", warFileSrc.getFileName(), warFileDest.getFileName());
        copyWar(warFileSrc, warFileDest);
    }

    /**
     * Check for the existence of a 'touch' file created by a given product version after being successfully deployed.
     * <p>
     * This is a good indication (though not 100%) that the current build has started successfully, and as such
     * doesn't need the war to be redeployed.
     *
     * @return true iff the current version has created a touch file (indicating successful startup).
     */
    private boolean thisVersionOfTheWarHasStartedSuccessfully() {
        Path expectedTouchFilePath = m_tabServiceEnvironment.getDataDir().resolve(TOUCH_FILE_NAME);
        boolean doesTouchFileExist = Files.exists(expectedTouchFilePath);
        LOGGER.debug("Touch file {} {} exist.", expectedTouchFilePath, doesTouchFileExist ? "does" : "does not");
        return doesTouchFileExist;
    }

    private boolean isSrcWarOrItsDependenciesNewerThanDest(Path warFileSrc, Path warFileDest) {
        long destMinLastModified = getDestMinLastModified(warFileDest);
        if (warFileSrc.toFile().lastModified() > destMinLastModified) {
            LOGGER.debug("War src is newer or dest doesn't exist. Proceed with deploying war file.");
            return true;
        }

        // Compare the dependencies if this is a skinny war. If not, there are no dependencies.
        War warAndDeps = getWarWithDependencies(warFileSrc);
        // Each dependency jar is compared against the same minimum as the war itself. A fat war
        // has no dependencies, so this loop does nothing for it.
        for (String lib : warAndDeps.getDependencies()) {
            Path srcLib = warAndDeps.getJarDepsDir().resolve(lib);
            if (srcLib.toFile().lastModified() > destMinLastModified) {
                LOGGER.debug("Found a dependency newer than the destination war file: {}, last modified: {}",
                        srcLib, srcLib.toFile().lastModified());
                return true;
            }
        }
        return false;
    }

    private long getDestMinLastModified(Path warFileDest) {
        Path unpackedWarDest = getUnpackedWarPath(warFileDest);
        LOGGER.debug("Checking dest last modified: {} : {}, {} : {}",
                warFileDest, warFileDest.toFile().lastModified(),
                unpackedWarDest, unpackedWarDest.toFile().lastModified());
        // File.lastModified returns 0 for a missing path. So if either the dest war or its
        // unpacked dir is absent, the minimum is 0 and any existing source counts as newer.
        return Math.min(warFileDest.toFile().lastModified(), unpackedWarDest.toFile().lastModified());
    }

    private Path getUnpackedWarPath(Path warFileDest) {
        return Paths.get(warFileDest.getParent().toString(),
                m_configDeployer.getUnpackedWarDirNameFromWarPath(warFileDest));
    }

    /**
     * The war is fattened first so a failure there leaves the deployed copy and its unpacked dir
     * untouched. The unpacked dir is cleared before the copy so Tomcat re-unpacks the new war.
     */
    protected void copyWar(Path inSrcWar, Path dstWar) {
        Path srcWar = fattenSkinnyWar(inSrcWar);
        // Clean out the old unpacked directory so tomcat unpacks the new war.
        m_configDeployer.clearUnpackedWarDirBeforeDeployingNewWar(dstWar);
        try {
            // The webapps directory must already exist. The IllegalArgumentException is caught
            // below and rethrown as ConfigurationException.
            Preconditions.checkArgument(Files.exists(dstWar.getParent()));
            File targetFile = dstWar.toFile();
            if (targetFile.exists()) {
                // Lets a previously read-only destination war be overwritten.
                targetFile.setWritable(true);
            }
            FileUtils.copyFile(srcWar.toFile(), targetFile);
            LOGGER.info("Copying WAR from: {} to : {} Succeeded.", srcWar, dstWar);
        } catch (Exception e) {
            LOGGER.info("Copying WAR from: {} to : {} Failed.", srcWar, dstWar);
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_WAR,
                    "Error deploying new war file. - " + e.getMessage(), e);
        } finally {
            // Only the temporary fat war is deleted. A war used as-is is the caller's source and
            // is kept.
            if (!srcWar.equals(inSrcWar)) {
                FileUtils.deleteQuietly(srcWar.toFile());
            }
        }
    }

    /**
     * Deserialization target for a war's .war-classpath.json file.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class TomcatContainerClassPath {
        /**
         * Stays null when the JSON has no classPath key, which is reported as an error.
         */
        public List<String> classPath = null;
    }

    /**
     * Produces a fat war from a skinny war by copying its dependencies into WEB-INF/lib of a temporary copy.
     * Fat wars are returned as-is.
     *
     * @return path to a fat war
     */
    protected Path fattenSkinnyWar(Path srcWar) {
        String warBaseName = m_configDeployer.getUnpackedWarDirNameFromWarPath(srcWar);
        War war = getWarWithDependencies(srcWar);
        if (war.isFatWar()) {
            LOGGER.info("War {} is a fat warfile. Using it as-is", warBaseName);
            return srcWar;
        }

        Path tmpWar = null;
        try {
            tmpWar = Files.createTempFile(warBaseName, ".war");
            Files.copy(srcWar, tmpWar, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exc) {
            if (tmpWar != null) {
                FileUtils.deleteQuietly(tmpWar.toFile());
            }
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_WAR,
                "Error copying skinny war to temp location. - " + exc.getMessage(), exc);
        }

        // Opens the temp copy as a zip filesystem. Writes reach the file when it closes at the end
        // of the try block, which is why permissions are set only afterwards.
        URI uri = URI.create("jar:" + tmpWar.toUri().toString());
        try (FileSystem warfs = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
            Files.createDirectories(warfs.getPath("WEB-INF", "lib"));
            for (String jar : war.getDependencies()) {
                Path src = war.getJarDepsDir().resolve(jar);
                Path dst = warfs.getPath("WEB-INF", "lib", jar);
                // A jar of the same name already in WEB-INF/lib is overwritten by the dependency.
                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exc) {
            // A failed fat war is removed, so callers never receive a partial temp file.
            FileUtils.deleteQuietly(tmpWar.toFile());
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_WAR,
                                             "Failed to deploy war", exc);
        }
        // Restrict the temporary war to rw-rw---- where POSIX permissions are supported
        PosixFileAttributeView posixView = Files.getFileAttributeView(tmpWar, PosixFileAttributeView.class);
        if (posixView != null) {
            try {
                posixView.setPermissions(PosixFilePermissions.fromString("rw-rw----"));
            } catch (IOException exc) {
                throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_WAR,
                                                 "Failed to set posix 0660 perms on war", exc);
            }
        }
        return tmpWar;
    }

    private War getWarWithDependencies(Path srcWar) {
        String warName = m_configDeployer.getUnpackedWarDirNameFromWarPath(srcWar);

        if (!m_warCache.containsKey(warName)) {
            War war = determineWarTypeAndDependencies(srcWar);
            m_warCache.put(warName, war);
            return war;
        }
        return m_warCache.get(warName);
    }


    /**
     * Precedence: a ServiceLoader module named "war-<base>" wins, then a readable
     * <dir>.war-classpath.json next to the war, else fat. Example: serviceDir/foo/foo.war checks
     * module "war-foo", then foo/foo.war-classpath.json.
     */
    private War determineWarTypeAndDependencies(Path srcWar) {
        String warBaseName = m_configDeployer.getUnpackedWarDirNameFromWarPath(srcWar);

        String moduleName = "war-" + warBaseName;
        Iterator<IDependencyList> it = ServiceLoader.load(IDependencyList.class).iterator();
        while (it.hasNext()) {
            IDependencyList module = it.next();
            if (moduleName.equals(module.getModuleName())) {
                LOGGER.info("War {} is a skinny warfile with IDependencyList runtime support", warBaseName);
                return new War(
                    m_tabServiceEnvironment.getServiceDir().resolve(warBaseName),
                    module.getDependencies()
                );
            }
        }

        // skinny war support if the war's directory foo has a foo.war-classpath.json where classPath is a string array
        String warPackageName = srcWar.getParent().getFileName().toString();
        Path warDepsJsonFile = srcWar.getParent().resolve(warPackageName + ".war-classpath.json");
        // A missing or unreadable file falls through to fat. A readable file with an empty or
        // absent classPath fails the deploy instead.
        if (warDepsJsonFile.toFile().canRead()) {
            TomcatContainerClassPath classPath = Json.readValue(
                warDepsJsonFile,
                TomcatContainerClassPath.class
            );
            List<String> deps = classPath.classPath;
            if (deps != null && !deps.isEmpty()) {
                LOGGER.info(
                    "War {} is a skinny warfile with {} file dependency support",
                    warBaseName,
                    warDepsJsonFile.getFileName().toString()
                );
                // JSON dependencies resolve against serviceDir/<war's parent dir name>. Module
                // dependencies resolve against serviceDir/<unpacked war dir name>.
                return new War(
                    m_tabServiceEnvironment.getServiceDir().resolve(warPackageName),
                    deps
                );
            } else {
                throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_DEPLOY_WAR,
                    "No 'classPath' array found in file: " + warDepsJsonFile);
            }
        }

        // couldn't find either kind of dependency, assume
        // it's an old-school fat warfile
        return War.fatWar();
    }


    /**
     * A fat war has a null deps dir and an empty dependency list. Callers must check isFatWar or
     * the list before using getJarDepsDir.
     */
    private static class War {
        private final Path m_jarDepsDir;
        private final List<String> m_deps;
        private boolean m_fatWar = false;

        private War() {
            m_fatWar = true;
            m_jarDepsDir = null;
            m_deps = new ArrayList<>();
        }

        War(Path jarDepsDir, List<String> dependentLibraries) {
            m_jarDepsDir = jarDepsDir;
            m_deps = dependentLibraries;
        }

        Path getJarDepsDir() {  return m_jarDepsDir; }
        List<String> getDependencies() { return m_deps; }
        boolean isFatWar() { return m_fatWar; }

        static War fatWar() {
            return new War();
        }
    }
}
