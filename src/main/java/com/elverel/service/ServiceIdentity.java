/*
 * Models a service instance as a base name, a numeric instance ID and a version, and converts
 * between that triple and the directory-name form "base_id.version". valueOf splits a directory
 * name first at its first '.' and then at the first '_' of the name part, parses the ID and runs
 * the same static validators the constructor uses. toString rebuilds that form, so an identity
 * turned into a string and parsed back gives an equal identity. The static validators and name
 * builders also work without an instance; Services calls the validators for package names and
 * versions. Instances hold only final fields and compare by all three.
 */
package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;

/** Identity of a service: base name, version and instance ID */
// Immutable
public final class ServiceIdentity
{
    /**
     * All three checks run before any field is set, so bad input throws IllegalArgumentException
     * and no instance is created. A null name or version fails the null-or-empty check rather than
     * causing a NullPointerException.
     */
    public ServiceIdentity(final String baseName, final String version, final int instanceId)
    {
        validateBaseName(baseName);
        validateVersion(version);
        validateInstanceId(instanceId);

        m_baseName = baseName;
        m_version = version;
        m_instanceId = instanceId;
    }

    /**
     * Jackson calls this single-string factory to read an identity written as a JSON string such
     * as "web_2.1.0".
     */
    @JsonCreator
    public static ServiceIdentity valueOf(final String directoryName)
    {
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(directoryName),
                "Directory name should not be null or empty.");

        final int periodPos = directoryName.indexOf(".");
        Preconditions.checkArgument(
                periodPos >= 0,
                "Directory name '%s' does not contain version string separator '.'.",
                directoryName);

        final String name = directoryName.substring(0, periodPos);
        final String version = directoryName.substring(periodPos + 1);

        // A directory name that starts with '.' leaves an empty name part and fails here.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Service name cannot be null or empty.");
        // Base names cannot contain '_', so the first underscore separates base name and ID:
        // "web_2" gives "web" and "2".
        final int underscorePos = name.indexOf("_");
        Preconditions.checkArgument(
                underscorePos >= 0,
                "Service name '%s' does not contain environment ID string separator '_'.",
                name);

        final String baseName = name.substring(0, underscorePos);
        final String instanceIdString = name.substring(underscorePos + 1);
        final int instanceId;
        try
        {
            // parseInt accepts a sign, so "+3" is read as 3, and "-1" parses but is then rejected
            // by validateInstanceId.
            instanceId = Integer.parseInt(instanceIdString);
        }
        catch (final NumberFormatException e)
        {
            // Turns the parse failure into an IllegalArgumentException, the same type every other
            // check here throws.
            throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                    "environment ID '%s' is not a number", instanceIdString));
        }

        ServiceIdentity.validateBaseName(baseName);
        ServiceIdentity.validateInstanceId(instanceId);
        ServiceIdentity.validateVersion(version);

        return new ServiceIdentity(baseName, version, instanceId);
    }

    @Override
    public String toString()
    {
        // Inverse of valueOf. The ID is written without padding: ("web", "1.0", 7) gives
        // "web_7.1.0".
        return m_baseName + "_" + Integer.toString(m_instanceId) + "." + m_version;
    }

    /**
     * Validates both inputs and builds the versionless name, e.g. ("web", 7) gives "web_7".
     */
    public static String getName(final String baseServiceName, final int instanceId)
    {
        validateBaseName(baseServiceName);
        validateInstanceId(instanceId);

        return baseServiceName + "_" + Integer.toString(instanceId);
    }

    public String getName()
    {
        return ServiceIdentity.getName(m_baseName, m_instanceId);
    }

    public String getInstanceName()
    {
        return getName();
    }

    public String getBaseName()
    {
        return m_baseName;
    }

    public int getInstanceId()
    {
        return m_instanceId;
    }

    public String getVersion()
    {
        return m_version;
    }

    /**
     * Null and empty are rejected first, so the later length() calls cannot throw. Length must be
     * from 3 to 20, the limits in Services: "ab" fails on length and "Web" fails on 'W'.
     */
    public static void validateBaseName(final String baseServiceName)
    {
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(baseServiceName),
                "Name cannot be null or empty.");

        Preconditions.checkArgument(
                baseServiceName.length() >= Services.MIN_SERVICE_BASE_NAME_LENGTH,
                "Name cannot be shorter than %s characters. Actual name is '%s'.",
                Services.MIN_SERVICE_BASE_NAME_LENGTH, baseServiceName);

        Preconditions.checkArgument(
                baseServiceName.length() <= Services.MAX_SERVICE_BASE_NAME_LENGTH,
                "Name cannot be longer than %s characters. Actual name is '%s'.",
                Services.MAX_SERVICE_BASE_NAME_LENGTH, baseServiceName);

        // Only lower case latin letters, digits and '-' are allowed
        for (int i = 0; i < baseServiceName.length(); i++)
        {
            final char c = baseServiceName.charAt(i);
            // && binds tighter than ||, so the test reads as three alternatives. Upper-case
            // letters, '_', '.' and non-ASCII letters all fail.
            if (!(('a' <= c) && (c <= 'z') || ('0' <= c) && (c <= '9') || c == '-'))
            {
                throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                        "Illegal character '%s' in name '%s'." +
                                " Only digits and lower case latin letters and '-' are allowed.",
                        c, baseServiceName));
            }
        }
    }

    public static void validateVersion(final String version)
    {
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(version),
                "Version cannot be null or empty.");

        // This check has to come before the length and character checks, because '<', '%', '=' and
        // spaces would fail them.
        if ("<%= version %>".equals(version))
        {
            // Unexpanded template placeholder is accepted as is
            return;
        }

        // Versions have no minimum length beyond non-empty, and '.' and '_' are allowed, so
        // "1.2.3" and "1_0-rc" are both valid.
        Preconditions.checkArgument(
                version.length() <= Services.MAX_SERVICE_VERSION_LENGTH,
                "Version cannot be longer than %s characters. Actual version is '%s'.",
                Services.MAX_SERVICE_VERSION_LENGTH, version);

        // Only lower case latin letters, digits, '-', '_' and '.' are allowed
        for (int i = 0; i < version.length(); i++)
        {
            final char c = version.charAt(i);
            if (!(('a' <= c) && (c <= 'z') ||
                    ('0' <= c) && (c <= '9') ||
                    c == '-' || c == '_' || c == '.'))
            {
                throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                        "Illegal character '%s' in version string '%s'." +
                                " Only digits and lower case latin letters and '-' and '.' and '_' are allowed.",
                        c, version));
            }
        }
    }

    public static void validateInstanceId(final int instanceId)
    {
        // Valid IDs are 0 to 99 inclusive.
        Preconditions.checkArgument(
                instanceId >= 0,
                "Instance ID cannot be negative. Actual is %s.",
                instanceId);

        Preconditions.checkArgument(
                instanceId <= Services.MAX_INSTANCE_ID,
                "Instance ID cannot be larger than %s. Actual is %s.",
                Services.MAX_INSTANCE_ID, instanceId);
    }

    /**
     * Returns the versionless form, the same string getName builds.
     */
    public static String getDirectoryName(final String baseServiceName, final int instanceId)
    {
        return ServiceIdentity.getName(baseServiceName, instanceId);
    }

    public static String getDirectoryName(
            final String baseServiceName,
            final int instanceId,
            final String version)
    {
        // The version is checked here; getName checks the base name and ID. ("web", 7, "1.0")
        // gives "web_7.1.0", the same as toString.
        validateVersion(version);
        return ServiceIdentity.getDirectoryName(baseServiceName, instanceId) + "." + version;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj.getClass() != getClass())
        {
            return false;
        }

        // Each field is set by the validated constructor and is never null. The int ID is boxed
        // for Objects.equal.
        final ServiceIdentity identity = (ServiceIdentity) obj;

        // @formatter:off
        return Objects.equal(this.m_baseName, identity.m_baseName)
                && Objects.equal(this.m_version, identity.m_version)
                && Objects.equal(this.m_instanceId, identity.m_instanceId);
        // @formatter:on
    }

    /**
     * Hashes the same three fields that equals compares, so equal identities always hash equal.
     */
    @Override
    public int hashCode()
    {
        // @formatter:off
        return Objects.hashCode(m_baseName, m_version, m_instanceId);
        // @formatter:on
    }

    private final String m_baseName;
    private final String m_version;
    private final int m_instanceId;
}
