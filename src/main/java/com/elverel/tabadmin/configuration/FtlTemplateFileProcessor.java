/*
 * Runs the shared FreeMarker processor over a map of templates to targets and rethrows its checked
 * IOException as an UncheckedIOException. The original exception stays as the cause.
 */
package com.elverel.tabadmin.configuration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Generates configuration files from their .ftl templates (see {@link FreemarkerProcessor}).
 */
public class FtlTemplateFileProcessor {

    public void generateConfigFiles(IConfigurationSettings bootstrapConfig, IConfigurationSettings config,
            Map<Path, Path> templateToTarget) {
        try {
            FreemarkerProcessor.getInstance().generateFilesFromTemplates(templateToTarget, bootstrapConfig, config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
