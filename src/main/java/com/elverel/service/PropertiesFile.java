package com.elverel.service;

import com.google.common.base.Preconditions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class PropertiesFile {

  /**
   * Default constructor.
   */
  private PropertiesFile() {
  }

  /**
   * Loads the properties file.
   *
   * @param filePath
   *          Path to the properties file.
   * @return .properties file.
   */
  public static Properties load(Path filePath) throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(filePath, "filePath cannot be null");

    Properties props = new Properties();
    try (InputStream inputStream = new FileInputStream(filePath.toFile())) {
      props.load(inputStream);
    }

    return props;
  }

  /**
   * Writes (creates or overwrites) the properties file.
   *
   * @param filePath
   *          Path to the properties file.
   * @param props
   *          Properties.
   */
  public static void write(Path filePath, Properties props) throws FileNotFoundException, IOException {
    // The copy sorts keys so the written file has a stable order. Older JDKs read keys() when
    // storing and newer ones read entrySet(), so both are overridden.
    Properties properties = new Properties() {

      // Returns keys in sorted order.
      @Override
      public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new TreeSet<>(super.keySet()));
      }

      // Java 9 and later store the entries in entrySet() order.
      @Override
      public Set<Map.Entry<Object, Object>> entrySet() {
        // Keys are compared by their string form. Two distinct keys with the same string would
        // collapse into one entry.
        Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
        sorted.addAll(super.entrySet());
        return sorted;
      }
    };
    properties.putAll(props);
    try (FileWriter writer = new FileWriter(filePath.toFile())) {
      // With a null comment, store still writes a timestamp comment line first.
      properties.store(writer, null);
    }
  }
}
