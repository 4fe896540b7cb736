package com.elverel.service;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Defines the command-line actions for a given service. This includes:<br>
 * <ul>
 * <li>configure - create the default config set</li>
 * <li>install - carry out any one-time setup</li>
 * <li>uninstall - carry out any one-time cleanup</li>
 * <li>enable - start the host process and place it in the System Service Registry
 * for the device.</li>
 * <li>disable - stop the host process and remove it from the System Service Registry
 * for the device.</li>
 * <li>run - start the service directly (not via service registry)</li>
 * <li>status - reports the status of a service.</li>
 * </ul>
 */
@JsonDeserialize(builder = ServiceActions.Builder.class)
public final class ServiceActions {
  /**
   * Each action is either null, when never set, or a non-empty string, since every with* method
   * rejects null and empty values.
   */
  private String m_run;
  private String m_configure;
  private String m_install;
  private String m_uninstall;
  private String m_enable;
  private String m_disable;
  private String m_status;
  private String m_stop;
  private String m_backup;
  private String m_restore;
  private String m_ziplogs;

  /**
   * Instances come only from the builder.
   */
  private ServiceActions() {
  }

  /**
   * Gets the run action.
   */
  public String getRun() {
    return m_run;
  }

  /**
   * Gets the configure action.
   */
  public String getConfigure() {
    return m_configure;
  }

  /**
   * Gets the install action.
   */
  public String getInstall() {
    return m_install;
  }

  /**
   * Gets the uninstall action.
   */
  public String getUninstall() {
    return m_uninstall;
  }

  /**
   * Gets the enable action.
   */
  public String getEnable() {
    return m_enable;
  }

  /**
   * Gets the disable action.
   */
  public String getDisable() {
    return m_disable;
  }

  /**
   * Gets the status action.
   */
  public String getStatus() {
    return m_status;
  }

  /**
   * Gets the stop action.
   */
  public String getStop() {
    return m_stop;
  }

  /**
   * Gets the backup action.
   */
  public String getBackup() {
    return m_backup;
  }

  /**
   * Gets the restore action.
   */
  public String getRestore() {
    return m_restore;
  }

  /**
   * Gets the ziplogs action.
   */
  public String getZiplogs() {
    return m_ziplogs;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Exact class match; the class is final, so this agrees with an instanceof test and keeps
    // equals symmetric.
    if (o.getClass() != this.getClass()) {
      return false;
    }

    ServiceActions other = (ServiceActions) o;

    return new EqualsBuilder()
      .append(other.m_run, this.m_run)
      .append(other.m_configure, this.m_configure)
      .append(other.m_install, this.m_install)
      .append(other.m_uninstall, this.m_uninstall)
      .append(other.m_enable, this.m_enable)
      .append(other.m_disable, this.m_disable)
      .append(other.m_status, this.m_status)
      .append(other.m_stop, this.m_stop)
      .append(other.m_backup, this.m_backup)
      .append(other.m_restore, this.m_restore)
      .append(other.m_ziplogs, this.m_ziplogs)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires both seeds to be odd and non-zero. The field order differs from
    // equals, which does no harm: equal objects still hash alike because both cover the same
    // eleven fields.
    return new HashCodeBuilder(17, 31)
      .append(this.m_run)
      .append(this.m_configure)
      .append(this.m_enable)
      .append(this.m_disable)
      .append(this.m_install)
      .append(this.m_uninstall)
      .append(this.m_status)
      .append(this.m_stop)
      .append(this.m_backup)
      .append(this.m_restore)
      .append(this.m_ziplogs)
      .toHashCode();
  }


  /**
   * Jackson builds instances through this class: with its default builder settings, a JSON
   * property such as "run" is passed to withRun and build() finishes the object. An absent
   * property leaves its field null; one given as null or an empty string makes the with* call
   * throw.
   */
  public static final class Builder {

    /**
     * build() returns this same instance every time, so with* calls made after build() change
     * objects already handed out, and two builds share one object.
     */
    private ServiceActions m_target = new ServiceActions();

    public ServiceActions build() {
      return m_target;
    }

    /**
     * Throws IllegalArgumentException with the message below; when the check fails the field keeps
     * its earlier value.
     */
    public Builder withRun(String run) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(run),
        "run action cannot be null or empty");
      m_target.m_run = run;
      return this;
    }

    public Builder withConfigure(String configure) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(configure),
        "configure action cannot be null or empty");
      m_target.m_configure = configure;
      return this;
    }

    public Builder withInstall(String install) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(install),
        "install action cannot be null or empty");
      m_target.m_install = install;
      return this;
    }

    public Builder withUninstall(String uninstall) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(uninstall),
        "uninstall action cannot be null or empty");
      m_target.m_uninstall = uninstall;
      return this;
    }

    public Builder withEnable(String enable) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(enable),
        "enable action cannot be null or empty");
      m_target.m_enable = enable;
      return this;
    }

    public Builder withDisable(String disable) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(disable),
        "disable action cannot be null or empty");
      m_target.m_disable = disable;
      return this;
    }

    public Builder withStatus(String status) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(status),
        "status action cannot be null or empty");
      m_target.m_status = status;
      return this;
    }

    public Builder withStop(String stop) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(stop),
        "stop action cannot be null or empty");
      m_target.m_stop = stop;
      return this;
    }

    public Builder withBackup(String backup) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(backup),
        "backup action cannot be null or empty");
      m_target.m_backup = backup;
      return this;
    }

    public Builder withRestore(String restore) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(restore),
        "restore action cannot be null or empty");
      m_target.m_restore = restore;
      return this;
    }

    public Builder withZiplogs(String ziplogs) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(ziplogs),
        "ziplogs action cannot be null or empty");
      m_target.m_ziplogs = ziplogs;
      return this;
    }
  }

}
