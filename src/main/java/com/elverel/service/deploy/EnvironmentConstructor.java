package com.elverel.service.deploy;

import com.google.common.base.Preconditions;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to create an environment instance on this machine.
 */
public final class EnvironmentConstructor {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConstructor.class);

    /**
     * Given a root directory and an environment manifest instance, create the environment directory, associated
     * subdirectories, and the environment manifest on disk. By the end of this method, a fully formed service
     * environment directory is created on disk.
     *
     * @param environmentRoot Valid path in which to create an environment.
     * @param environmentManifest Environment manifest to write to disk.
     */
    public void create(Path environmentRoot, EnvironmentManifest environmentManifest) {
        // Both are checked before anything touches the file system.
        Preconditions.checkNotNull(environmentRoot, "environmentRoot cannot be null.");
        Preconditions.checkNotNull(environmentManifest, "environmentManifest cannot be null.");

        LOG.debug("Creating service environment {}", environmentRoot);

        try {
            // If necessary, make the environment directory and set of needed subdirectories.
            createEnvironmentDirectory(environmentRoot);
            // These roots come from the manifest, not from environmentRoot, so they can lie
            // outside it. All must exist before the manifest is saved.
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getCache()));
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getConfiguration()));
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getCrashDump()));
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getData()));
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getLog()));
            createEnvironmentDirectory(Paths.get(environmentManifest.getRoots().getTemp()));
        } catch (IOException e) {
            // A failure here leaves any directories already made in place, and the manifest is
            // never written, so no partial environment carries a manifest.
            throw new RuntimeException(e);
        }

        // Given the environment directory has been set up, write the environment manifest to disk.
        environmentManifest.saveJson(getEnvironmentManifestPath(environmentRoot));

        LOG.info("Successfully created service environment {}", environmentRoot);
    }

    /**
     * Existing paths are left untouched, so calling create again on the same environment does not
     * fail. Files.createDirectories also makes any missing parent directories.
     */
    private void createEnvironmentDirectory(Path path) throws IOException {
        if (Files.exists(path)) {
            return;
        }

        Files.createDirectories(path);
    }

    /**
     * Given an environment root directory, determine the environment manifest path.
     *
     * @param environmentRoot The root directory for the environment.
     * @return The path of the environment manifest.
     */
    public Path getEnvironmentManifestPath(Path environmentRoot) {
        return Services.getEnvironmentManifestPath(environmentRoot);
    }

}
