package com.elverel.service;

import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalNotFoundException;

import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.Passwd;

/**
 * Wrapper for use with JNR-Posix
 */
public final class LinuxPosixUtils {
    /**
     * Resolved once at class load. On any platform other than Linux this stays null, so the
     * methods here are usable only on Linux.
     */
    private static final POSIX S_POSIX = Platform.isLinux() ? POSIXFactory.getPOSIX() : null;

    private LinuxPosixUtils() {
    }

    /**
     * Returns the username associated with the provided UID. If no such user is found, throws {@link UserPrincipalNotFoundException}
     */
    public static String uidToUsername(int uid) throws UserPrincipalNotFoundException {
        // A null result means no passwd entry exists for the uid, and it becomes the checked
        // exception below.
        Passwd passwd = S_POSIX.getpwuid(uid);
        if (passwd == null) {
            throw new UserPrincipalNotFoundException("Username not found for uid: " + uid);
        }

        return passwd.getLoginName();
    }

    /**
     * This returns the effective UID of the calling process.
     */
    public static int getEUID() {
        return S_POSIX.geteuid();
    }

    /**
     * This reads the link for this process's exe for discovery of the File Name
     */
    public static String getExecPath() throws IOException {
        // For pid 1234 this reads the link "/proc/1234/exe" and returns its target, the running
        // executable's path.
        return S_POSIX.readlink(Paths.get("/proc", String.valueOf(S_POSIX.getpid()), "exe").toString());
    }
}
