/*
 * Creates, inspects and removes directory links on Windows. Links are made by running cmd.exe
 * mklink as an external process. A class-wide flag records whether symbolic links still seem
 * allowed, so after one failure every later link is made as a junction. Link detection reads the
 * reparse-point attribute through Kernel32, and deletion walks the tree without following links.
 */
package com.elverel.service.deploy;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.elverel.service.lineprocessorsink.StringSinkProcessor;
import com.elverel.service.TabProcessRunner;
import com.elverel.service.ExecException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a symbolic link or junction on Windows.
 * If creating a symbolic link with mklink fails, falls back to creating a junction.
 */
public class WindowsFileSystemDirectoryLinker implements IFileSystemDirectoryLinker {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFileSystemDirectoryLinker.class);
    private static final int MKLINK_TIMEOUT_SECONDS = 30;
    /**
     * Shared by all instances. It starts true so the first attempt uses mklink /d, and once a /d
     * attempt fails it stays false, so every later call goes straight to /j.
     */
    private static boolean s_hasCreateSymlinkPermission = true;

    @Override
    public void createLink(final Path target, final Path linkName) {
        // Files.isDirectory follows links, so an existing directory, or a link that already
        // resolves to one, counts as done.
        if (Files.isDirectory(linkName)) {
            // Nothing to do.
            return;
        }
        // mklink takes the link name before the target. Both are quoted so paths with spaces
        // survive cmd.exe parsing.
        String command = String.format("cmd.exe /c mklink /%s \"%s\" \"%s\"", s_hasCreateSymlinkPermission ? "d" : "j", linkName, target);
        final StringBuilder output = new StringBuilder();
        try {
            int exitValue = TabProcessRunner.newInstance()
                .withCommandLine(command)
                .withLineProcessor(new StringSinkProcessor(output))
                .withLightLogging()
                .execute(MKLINK_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (exitValue != 0) {
                if (!s_hasCreateSymlinkPermission) {
                    final String message = String.format("External command '%s' failed with exit code %d.", command, exitValue);
                    throw new ExecException(message, exitValue, output.toString());
                } else {
                    LOGGER.info("An error occurred while trying to create a symbolic link. " +
                        "This could have happened for a number of reasons, but it could be due " +
                        "to insufficient user privileges since by default only administrators and " +
                        "SYSTEM can create symlinks. Will now attempt to create a junction instead.");
                    // The flag is cleared before recursing so the retry uses /j. The retry happens
                    // at most once, because a failure with the flag false throws ExecException.
                    s_hasCreateSymlinkPermission = false;
                    createLink(target, linkName);
                 }
            }
        } catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteLink(final Path linkName) {
        deleteLinkRecurse(linkName.toFile());
    }

    /**
     * Deletes children before the entry itself. Because attributes are read without following
     * links, a link is deleted as an entry and its target's contents are not walked.
     */
    private static void deleteLinkRecurse(final File file) {
        try {
            final BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // With NOFOLLOW_LINKS on Windows, a junction reports as both directory and other.
            // Excluding "other" stops the walk from descending through it.
            if (attr.isDirectory() && !attr.isOther()) {
                for (final File subFile : file.listFiles()) {
                    deleteLinkRecurse(subFile);
                }
            }
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isLink(final Path linkName) throws IOException {
        if (!Files.exists(linkName, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // The canonical path is queried, and unreadable attributes count as not a link.
        final int attr = Kernel32.INSTANCE.GetFileAttributes(linkName.toFile().getCanonicalPath());
        if (attr == WinBase.INVALID_FILE_ATTRIBUTES) {
            return false;
        }
        return (attr & WinNT.FILE_ATTRIBUTE_REPARSE_POINT) != 0;
    }

    @Override
    public String getLinkTarget(final Path linkName) throws IOException {
        // toRealPath follows every link in the chain, so this returns the final resolved path, and
        // it throws IOException if that path does not exist.
        return linkName.toRealPath().toString();
    }
}
