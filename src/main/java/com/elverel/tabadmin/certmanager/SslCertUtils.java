/*
 * Extracts each PEM certificate block from a bundle with one regular expression. Any text around
 * or between the blocks, such as keys or comments, is dropped.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SslCertUtils {
    /**
     * DOTALL lets the dot match newlines inside a block. The reluctant .*? stops at the first END
     * line, so two adjacent certificates give two matches, not one.
     */
    private static final Pattern CERTIFICATE =
            Pattern.compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", Pattern.DOTALL);

    private SslCertUtils() {
    }

    /**
     * Splits a PEM bundle into its certificates, each as PEM bytes.
     */
    public static List<byte[]> splitPEMIntoCerts(byte[] pemBytes) {
        final List<byte[]> certificates = new ArrayList<>();
        final Matcher matcher = CERTIFICATE.matcher(new String(pemBytes, StandardCharsets.US_ASCII));
        while (matcher.find()) {
            // Each block gets a trailing newline. Input with no complete block gives an empty
            // list.
            certificates.add((matcher.group() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        return certificates;
    }
}
