package com.elverel.service.deploy;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Creates and inspects file-system directory links.
 */
public interface IFileSystemDirectoryLinker {

    /**
     * Create a file-system directory linked to the supplied "target" handling all appropriate platform-specific mechanisms to do so.
     *
     * @param target The linked directory's target path.
     * @param link The linked directory's path.
     */
    void createLink(Path target, Path link);

    /**
     * Delete a file-system directory handling all appropriate platform-specific mechanisms to do so without damaging a linked directory's target.
     *
     * @param link A linked directory's path.
     */
    void deleteLink(Path link);

    /**
     * @param linkName A file-system directory potentially linked to somewhere else (e.g., a target).
     * @return True if the supplied "linkName" is linked to a target directory; false otherwise.
     * @throws IOException If there is a problem determining whether the supplied "linkName" is linked.
     */
    boolean isLink(Path linkName) throws IOException;

    /**
     * @param linkName A file-system directory that is linked to a target directory.
     * @return The link's target.
     * @throws IOException If there is a problem ascertaining the linked-to target directory's path.
     */
    String getLinkTarget(Path linkName) throws IOException;

}
