package com.tableau.certificates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CertificateUtils {
    private CertificateUtils() {
    }

    /**
     * Writes the password, alone, to the file (as read by keytool's :file and openssl's file: options).
     */
    public static void writePasswordToFile(Path file, String password) {
        try {
            // The password is written as UTF-8 with no trailing newline, and any existing file is
            // replaced.
            Files.writeString(file, password);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
