package com.elverel.service.deploy;

import com.elverel.service.CrossPlatformUtils;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A class used to remove an environment instance from this machine.
 */
public class EnvironmentDestructor {

    /**
     * Given a root directory, destroy the environment on disk.
     *
     * @param environmentRoot The root directory of the environment.
     */
    public void destroy(Path environmentRoot) {
        Path manifestPath = Services.getEnvironmentManifestPath(environmentRoot);

        // The manifest sits under the environment root, so it must be read before the root is
        // deleted. Without a manifest only the root itself is removed.
        if (Files.exists(manifestPath)) {
            // Listed roots may lie outside the environment root, which is why each one is deleted
            // on its own.
            EnvironmentManifest manifest = EnvironmentManifest.loadJson(manifestPath);

            // Delete the environment root directories listed in the manifest first.
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getTemp()));
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getLog()));
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getData()));
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getCrashDump()));
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getConfiguration()));
            CrossPlatformUtils.deleteDirRecursively(Paths.get(manifest.getRoots().getCache()));
        }

        // Delete everything under the environment directory
        CrossPlatformUtils.deleteDirRecursively(environmentRoot);
    }
}
