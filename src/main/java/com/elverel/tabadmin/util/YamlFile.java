package com.elverel.tabadmin.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML files read as flat maps: nested keys are joined with dots (a: {b: 1} is a.b: 1).
 */
public final class YamlFile {
    private YamlFile() {
    }

    /**
     * Loads the file as a flat map in which every integer is a Long.
     */
    public static Map<String, Object> loadWithNumbersAsLong(Path path) throws IOException {
        // A TreeMap keeps the keys sorted.
        final Map<String, Object> result = new TreeMap<>();
        try (Reader reader = Files.newBufferedReader(path)) {
            // An empty document loads as null. Like a top-level list or scalar, it yields an empty
            // map.
            final Object content = new Yaml().load(reader);
            if (content instanceof Map) {
                flatten("", (Map<?, ?>) content, result);
            }
        }
        return result;
    }

    /**
     * Writes the map as a YAML map, one key a line, sorted by key.
     */
    public static void write(Path path, Map<String, Object> values) throws IOException {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            // The TreeMap copy sorts the keys. Dotted keys are written as they are, not nested, so
            // loading the file again gives the same keys.
            new Yaml(options).dump(new TreeMap<>(values), writer);
        }
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> result) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // String concatenation turns non-text keys, such as numbers, into text.
            final String key = prefix + entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof Map) {
                // Lists are not flattened; they stay as single values.
                flatten(key + ".", (Map<?, ?>) value, result);
            } else if (value instanceof Integer) {
                result.put(key, ((Integer) value).longValue());
            } else {
                result.put(key, value);
            }
        }
    }
}
