package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;

/**
 * Package represents reference to a named, versioned package.
 */
@JsonDeserialize(builder = Package.Builder.class)
public final class Package {

  //----------------------------------------------------------------------------
  // Instance fields
  //----------------------------------------------------------------------------

  private String m_name;
  /**
   * Not final, but set only by Builder, and Package exposes no setters.
   */
  private String m_version;


  //----------------------------------------------------------------------------
  // Initialization
  //----------------------------------------------------------------------------

  /**
   * Initializes new instance of {@link Package}.
   */
  private Package() {
    // Cannot be called externally.
  }


  //----------------------------------------------------------------------------
  // Public methods
  //----------------------------------------------------------------------------

  /**
   * Gets package name.
   *
   * @return Package name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Gets package version.
   *
   * @return Package version.
   */
  public String getVersion() {
    return m_version;
  }

  /**
   * Gets name and version of the package.
   *
   * @return Name and version of the package.
   */
  public String getNameAndVersion() {
    // For example, name "core" and version "1.2" give "core.1.2".
    return String.format("%s.%s", m_name, m_version);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // Exact class comparison; since Package is final, this matches an instanceof check.
    if (obj.getClass() != getClass()) {
      return false;
    }

    Package pkg = (Package)obj;
    return Objects.equal(m_name, pkg.m_name) && Objects.equal(m_version, pkg.m_version);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal packages hash equally.
    return Objects.hashCode(m_name, m_version);
  }


  //----------------------------------------------------------------------------
  // Builder class
  //----------------------------------------------------------------------------

  public static final class Builder {

    /**
     * Each builder holds exactly one instance, and build() returns that same object on every call.
     */
    Package m_target = new Package();

    /**
     * Initializes new instance of {@link Builder}.
     *
     * @param name
     *          Name of the package.
     * @param version
     *          Version of the package.
     */
    @JsonCreator
    public Builder(@JsonProperty("name") String name, @JsonProperty("version") String version) {
      // The class is deserialized through this builder, so these Services checks run on JSON input
      // as well as on direct construction, and invalid values fail the read.
      Services.validatePackageName(name);
      Services.validatePackageVersion(version);

      m_target.m_name = name;
      m_target.m_version = version;
    }

    /**
     * Builds new instance of {@link Package}.
     *
     * @return Package instance.
     */
    public Package build() {
      return m_target;
    }
  }

}
