/*
 * Checks that the linker makes a directory link whose target and contents read through the link,
 * and that deleting the link leaves the target directory and its file in place.
 */
package com.elverel.service.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformNeutralFileSystemDirectoryLinkerTest {

    @Test
    void linksAndUnlinksADirectoryWithoutTouchingItsTarget(@TempDir Path root) throws IOException {
        IFileSystemDirectoryLinker linker = new PlatformNeutralFileSystemDirectoryLinker();
        Path target = Files.createDirectory(root.resolve("target"));
        Files.writeString(target.resolve("file"), "x");
        Path link = root.resolve("link");

        linker.createLink(target, link);

        assertTrue(linker.isLink(link));
        // getLinkTarget gives the target as a string, and it must equal the string form of the
        // path that was passed to createLink.
        assertEquals(target.toString(), linker.getLinkTarget(link));
        assertEquals("x", Files.readString(link.resolve("file")));

        linker.deleteLink(link);

        // NOFOLLOW_LINKS tests the link entry itself. Following it would test the target, which
        // still exists.
        assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(target.resolve("file")));
    }
}
