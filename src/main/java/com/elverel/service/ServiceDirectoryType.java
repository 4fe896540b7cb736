/*
 * Names the top-level server directories and, through a per-constant override of getDirectoryPath,
 * maps each one to the matching getter of an IServiceEnvironment, so callers can pick a directory
 * by enum value and resolve it against any environment.
 */
package com.elverel.service;

import java.nio.file.Path;

/**
 * Enumeration to represent the various top-level directory types for Tableau server.
 */
public enum ServiceDirectoryType {
    APP {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getServiceDir();
        }
    },
    CACHE {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getCacheDir();
        }
    },
    CONFIGURATION {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getConfigDir();
        }
    },
    CRASH_DUMP {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getCrashDumpDir();
        }
    },
    DATA {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getDataDir();
        }
    },
    LOG {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getLogDir();
        }
    },
    TEMP {
        @Override
        public Path getDirectoryPath(IServiceEnvironment environment) {
            return environment.getTempDir();
        }
    };

    /**
     * Each constant supplies its own body, so a new constant without an override fails to compile;
     * the path returned is whatever the environment gives, unchecked here.
     */
    public abstract Path getDirectoryPath(IServiceEnvironment environment);
}
