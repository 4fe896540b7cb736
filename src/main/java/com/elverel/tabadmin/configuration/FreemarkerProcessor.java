/*
 * Renders each template file into its target file with one shared FreeMarker configuration. The
 * data model merges the bootstrap settings with the service settings, and DottedKeyModel exposes
 * the flat dotted keys as nested hashes, so a template writes ${a.b.c} for the key a.b.c.
 * Templates are processed one after another, and the first failure stops the loop after earlier
 * targets have already been written.
 */
package com.elverel.tabadmin.configuration;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Generates files from FreeMarker templates. The data model is the bootstrap configuration overlaid with the
 * service configuration; a dotted key is read as ${a.b.c}.
 */
public final class FreemarkerProcessor {
    /**
     * Eager singleton: the FreeMarker configuration is built once and reused by every call.
     */
    private static final FreemarkerProcessor INSTANCE = new FreemarkerProcessor();

    private final Configuration m_configuration = new Configuration(Configuration.VERSION_2_3_34);

    private FreemarkerProcessor() {
        m_configuration.setDefaultEncoding("UTF-8");
    }

    public static FreemarkerProcessor getInstance() {
        return INSTANCE;
    }

    public void generateFilesFromTemplates(Map<Path, Path> templateToTarget, IConfigurationSettings bootstrapConfig,
            IConfigurationSettings config) throws IOException {
        final Map<String, Object> values = new HashMap<>(bootstrapConfig);
        // Service values replace bootstrap values that have the same key.
        values.putAll(config);
        final DottedKeyModel model = new DottedKeyModel(values, "", m_configuration.getObjectWrapper());

        for (Map.Entry<Path, Path> entry : templateToTarget.entrySet()) {
            final Template template;
            try (Reader reader = Files.newBufferedReader(entry.getKey())) {
                // The template is named after its file name, which FreeMarker shows in its error
                // messages.
                template = new Template(entry.getKey().getFileName().toString(), reader, m_configuration);
            }
            Files.createDirectories(entry.getValue().getParent());
            try (Writer writer = Files.newBufferedWriter(entry.getValue())) {
                template.process(model, writer);
            } catch (TemplateException e) {
                // Template errors are wrapped with both paths, while I/O errors pass through
                // unchanged. The writer has already opened the target, so a failed target can be
                // left partly written.
                throw new IOException("Failed to generate " + entry.getValue() + " from " + entry.getKey(), e);
            }
        }
    }

    /** The keys that start with a prefix, seen as a hash: a.b.c is found as a, then b, then c. */
    private static final class DottedKeyModel implements TemplateHashModel {
        private final Map<String, Object> m_values;
        private final String m_prefix;
        private final ObjectWrapper m_wrapper;

        DottedKeyModel(Map<String, Object> values, String prefix, ObjectWrapper wrapper) {
            m_values = values;
            m_prefix = prefix;
            m_wrapper = wrapper;
        }

        @Override
        public TemplateModel get(String name) throws TemplateModelException {
            final String key = m_prefix + name;
            // A non-null value at the exact key takes precedence over child keys. If both a.b and
            // a.b.c exist, ${a.b} is the value of a.b and ${a.b.c} cannot be reached.
            if (m_values.get(key) != null) {
                return m_wrapper.wrap(m_values.get(key));
            }
            final String childPrefix = key + ".";
            // Each lookup scans every key. Example: with key a.b.c, get("a") returns a model with
            // prefix "a.", its get("b") returns one with prefix "a.b.", and that model's get("c")
            // wraps the value.
            if (m_values.keySet().stream().anyMatch(k -> k.startsWith(childPrefix))) {
                return new DottedKeyModel(m_values, childPrefix, m_wrapper);
            }
            // Returning null makes FreeMarker treat the name as missing, so a template needs a
            // default such as ${x!""} for an absent key.
            return null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
