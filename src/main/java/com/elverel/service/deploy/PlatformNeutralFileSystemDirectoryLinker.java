/*
 * Implements the directory-linker contract with symbolic links from java.nio.file.Files: links are
 * created, tested and read as symlinks, and deletion removes only the link entry.
 */
package com.elverel.service.deploy;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file-system directory linker based on symbolic links.
 */
public class PlatformNeutralFileSystemDirectoryLinker implements IFileSystemDirectoryLinker {

    @Override
    public void createLink(Path target, Path linkName) {
        try {
            // Files.createSymbolicLink takes the link first and the target second, the reverse of
            // this method's parameters; an existing path at the link is left as it is.
            Files.createSymbolicLink(linkName, target);
        } catch (FileAlreadyExistsException ignored) {
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteLink(Path linkName) {
        // Delete the link only; commons-io deleteQuietly would empty the target first.
        linkName.toFile().delete();
    }

    @Override
    public boolean isLink(Path linkName) throws IOException {
        return Files.isSymbolicLink(linkName);
    }

    @Override
    public String getLinkTarget(Path linkName) throws IOException {
        return Files.readSymbolicLink(linkName).toString();
    }

}
