package com.elverel.tabadmin.security;

import java.nio.file.Path;
import java.util.Set;

/**
 * Failures may surface as any Exception, so callers must catch broadly.
 */
public interface IFilePermissions {
    /**
     * Locks the given files of the service directory down to the run-as user.
     */
    void secureServiceDirectory(Set<Path> lockedDownFiles) throws Exception;
}
