/*
 * Writes a string to a file in one call. Files.writeString encodes it as UTF-8 and by default
 * creates or truncates the file.
 */
package com.elverel.tabadmin.certmanager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CertificateFileUtilities {
    private CertificateFileUtilities() {
    }

    public static void writeFile(Path file, String content) throws IOException {
        Files.writeString(file, content);
    }
}
