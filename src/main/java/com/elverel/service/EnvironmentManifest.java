package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * EnvironmentManifest represents serialized service environment.
 */
@JsonDeserialize(builder = EnvironmentManifest.Builder.class)
public final class EnvironmentManifest {

  private String m_clusterId;
  private String m_configName;
  private Roots m_roots;
  private String m_nodeId;

  /**
   * Instances come only from Builder, both in code and in Jackson deserialisation.
   */
  private EnvironmentManifest() {
    // Is not used externally.
  }

  /**
   * Gets cluster identifier.
   *
   * @return Cluster ID.
   */
  public String getClusterId() {
    return m_clusterId;
  }

  /**
   * Gets configuration name.
   *
   * @return Configuration name.
   */
  public String getConfigName() {
    return m_configName;
  }

  /**
   * Gets a list of root directories.
   *
   * @return List of root directories.
   */
  public Roots getRoots() {
    return m_roots;
  }

  /**
   * Gets the identifier of the node that the environment runs on.
   *
   * @return Node ID, or null if not set.
   */
  public String getNodeId() {
    return m_nodeId;
  }


  //----------------------------------------------------------------------------
  // Static methods
  //----------------------------------------------------------------------------

  /**
   * Loads serialized manifest from the specified file.
   *
   * @param path
   *          Serialized manifest file.
   * @return Manifest.
   */
  public static EnvironmentManifest loadJson(Path path) {
    return Json.readValue(path, EnvironmentManifest.class);
  }

  /**
   * Loads serialized manifest from the specified stream.
   *
   * @param stream
   *          Serialized manifest stream.
   * @return Manifest.
   */
  public static EnvironmentManifest loadJson(InputStream stream) {
    return Json.readValue(stream, EnvironmentManifest.class);
  }

  //----------------------------------------------------------------------------
  // Instance methods
  //----------------------------------------------------------------------------

  /**
   * Writes serialized content to the specified file.
   *
   * @param path
   *          Path of the file.
   */
  public void saveJson(Path path) {
    Json.writePrettyValue(path, this);
  }

  /**
   * Writes serialized content to the specified stream.
   *
   * @param stream
   *          Stream instance.
   */
  public void saveJson(OutputStream stream) {
    Json.writePrettyValue(stream, this);
  }

  /**
   * Environment builder.
   *
   */
  public static final class Builder {

    /**
     * Each with call changes this one target, and build() returns the same object every time. A
     * withNodeId after build() therefore changes the manifest already returned.
     */
    private EnvironmentManifest m_target = new EnvironmentManifest();

    /**
     * Creates new instance of {@link Builder} for the specified arguments.
     *
     * @param clusterId
     *          Cluster ID.
     * @param configName
     *          Configuration name.
     * @param roots
     *          Scopes object.
     */
    @JsonCreator
    public Builder(@JsonProperty("clusterId") String clusterId,
      @JsonProperty("configName") String configName,
      @JsonProperty("roots") Roots roots) {
      // isNullOrEmpty also rejects "", despite the message. A missing or empty clusterId or
      // configName in JSON fails deserialisation.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(clusterId), "clusterId cannot be null");
      Preconditions.checkArgument(!Strings.isNullOrEmpty(configName), "configName cannot be null");
      // Unlike the checks above, this throws NullPointerException.
      Preconditions.checkNotNull(roots, "roots cannot be null");

      m_target.m_clusterId = clusterId;
      m_target.m_configName = configName;
      m_target.m_roots = roots;
    }

    /**
     * Sets the node identifier.
     *
     * @param nodeId
     *          Node ID.
     */
    public Builder withNodeId(String nodeId) {
      // Jackson's builder default maps JSON "nodeId" to this method by its "with" prefix, so
      // renaming it breaks reading. Null is accepted, and the property is optional.
      m_target.m_nodeId = nodeId;
      return this;
    }

    /**
     * Builds {@link EnvironmentManifest} instance.
     *
     * @return Environment manifest.
     */
    public EnvironmentManifest build() {
      return m_target;
    }
  }

  /**
   * Roots defines scope directories.
   *
   */
  @JsonDeserialize(builder = Roots.Builder.class)
  public static final class Roots {

    private String m_cache;
    private String m_crashDump;
    private String m_configuration;
    private String m_data;
    private String m_log;
    private String m_temp;
    private String m_installDir;
    /**
     * Defaults to false when the JSON omits it.
     */
    private boolean m_enableLegacyPaths;

    private Roots() {
      // Is not used externally.
    }

    public String getCache() {
      return m_cache;
    }

    public String getConfiguration() {
      return m_configuration;
    }

    public String getCrashDump() {
      return m_crashDump;
    }

    public String getData() {
      return m_data;
    }

    public String getLog() {
      return m_log;
    }

    public String getTemp() {
      return m_temp;
    }

    public String getInstallDir() {
      return m_installDir;
    }

    /**
     * Serialised as "enableLegacyPaths", the same name withEnableLegacyPaths reads, so this getter
     * and that method must be renamed together.
     */
    public boolean getEnableLegacyPaths() {
      return m_enableLegacyPaths;
    }

    /**
     * Builder for roots.
     *
     */
    public static final class Builder {

      /**
       * A root that is never set stays null. Only values actually supplied are checked, so a JSON
       * null or "" for a root fails, while a missing root is accepted.
       */
      private Roots m_target = new Roots();

      /**
       * Builds {@link Roots} instance.
       *
       * @return Roots.
       */
      public Roots build() {
        return m_target;
      }

      /**
       * Property "cache" in JSON maps here through the "with" prefix, and getCache writes it back
       * under the same name.
       */
      public Builder withCache(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_cache = value;
        return this;
      }

      public Builder withConfiguration(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_configuration = value;
        return this;
      }

      public Builder withCrashDump(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_crashDump = value;
        return this;
      }

      public Builder withData(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_data = value;
        return this;
      }

      public Builder withLog(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_log = value;
        return this;
      }

      public Builder withTemp(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_temp = value;
        return this;
      }

      public Builder withInstallDir(String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "value cannot be null");
        m_target.m_installDir = value;
        return this;
      }

      public Builder withEnableLegacyPaths(boolean value) {
        m_target.m_enableLegacyPaths = value;
        return this;
      }
    }
  }
}
