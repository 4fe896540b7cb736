/*
 * Holds the settings for launching a Java program (JAR, main class, arguments, class and library
 * paths, JVM options, free-form settings) and is read from JSON through its Builder. The Builder
 * writes straight into one target instance, and build() hands back that same object without
 * copying or checking anything. builder(preset) starts from copies of another configuration's
 * lists and map. Both saveJson overloads pass this object to Json.writePrettyValue, one with a
 * file path and one with a stream.
 */
package com.elverel.service;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration for a service designed to run Java apps:
 * - path to JAR
 * - main class which has the "main" method.
 * - arguments to main method
 * - classpath
 * - library path
 * - JVM options
 *
 */
@JsonDeserialize(builder = RunJavaServiceConfiguration.Builder.class)
public final class RunJavaServiceConfiguration {
  private String m_jarPath;
  private String m_mainClass;
  private List<String> m_mainMethodArgs;

  private List<String> m_classPath;
  private List<String> m_libraryPath;
  private List<String> m_jvmOptions;
  private Map<String, Object> m_settings;

  /**
   * Private so instances come only from Builder, which the JsonDeserialize annotation also routes
   * Jackson through.
   */
  private RunJavaServiceConfiguration() {
  }

  public void saveJson (final Path path) {
    Json.writePrettyValue(path, this);
  }

  public void saveJson (final OutputStream stream) {
    Json.writePrettyValue(stream, this);
  }

  /**
   * Gets the JAR path.
   */
  public String getJarPath() {
    return m_jarPath;
  }

  /**
   * Gets the main class.
   */
  public String getMainClass() {
    return m_mainClass;
  }

  /**
   * Gets the arguments that are passed to the main method.
   */
  public List<String> getMainMethodArgs() {
    return m_mainMethodArgs;
  }

  /**
   * Gets the class path.
   */
  public List<String> getClassPath() {
    return m_classPath;
  }

  /**
   * Gets the library path.
   */
  public List<String> getLibraryPath() {
    return m_libraryPath;
  }

  /**
   * Gets the JVM options.
   */
  public List<String> getJvmOptions() {
    return m_jvmOptions;
  }

  /**
   * Gets the settings that are passed to the service.
   */
  public Map<String, Object> getSettings() {
    return m_settings;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Lists and the settings map are copied one level deep, so addJvmOption on the new builder
   * leaves the preset's list untouched; elements and map values are still shared. A null preset
   * throws NullPointerException.
   */
  public static Builder builder(final RunJavaServiceConfiguration preset) {
    return new Builder()
        .withClassPath(copyOf(preset.m_classPath))
        .withJarPath(preset.m_jarPath)
        .withJvmOptions(copyOf(preset.m_jvmOptions))
        .withLibraryPath(copyOf(preset.m_libraryPath))
        .withMainClass(preset.m_mainClass)
        .withMainMethodArgs(copyOf(preset.m_mainMethodArgs))
        .withSettings(preset.m_settings == null ? null : new LinkedHashMap<>(preset.m_settings));
  }

  /**
   * Keeps null as null, so an unset list stays unset rather than becoming empty.
   */
  private static List<String> copyOf(final List<String> values) {
    return values == null ? null : new ArrayList<>(values);
  }

  public static final class Builder {
    /**
     * Calling any with* method after build() changes the object already returned, and every
     * build() call returns this same instance.
     */
    private RunJavaServiceConfiguration m_target;

    private Builder() {
      m_target = new RunJavaServiceConfiguration();
    }

    public Builder withJarPath(final String value) {
      m_target.m_jarPath = value;
      return this;
    }

    public Builder withMainClass(final String value) {
      m_target.m_mainClass = value;
      return this;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in the
     * configuration.
     */
    public Builder withMainMethodArgs(final List<String> values) {
      m_target.m_mainMethodArgs = values;
      return this;
    }

    public Builder withClassPath(final List<String> values) {
      m_target.m_classPath = values;
      return this;
    }

    public Builder withLibraryPath(final List<String> values) {
      m_target.m_libraryPath = values;
      return this;
    }

    public Builder withSettings(final Map<String, Object> values) {
      m_target.m_settings = values;
      return this;
    }

    public Builder withJvmOptions(final List<String> values) {
      m_target.m_jvmOptions = values;
      return this;
    }

    /**
     * Creates the list only when none is set; otherwise it appends to the list given to
     * withJvmOptions, which therefore grows for its caller too.
     */
    public Builder addJvmOption(final String value) {
      if (m_target.m_jvmOptions == null) {
        m_target.m_jvmOptions = new ArrayList<>();
      }
      m_target.m_jvmOptions.add(value);
      return this;
    }

    /**
     * No field is required; any getter may return null.
     */
    public RunJavaServiceConfiguration build() {
      return m_target;
    }
  }
}
