package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;

/**
 * Service names utils, facilitation file package naming validation and more.
 */
public final class ServiceValidators
{
    /**
     * This is a static utility class; the constructor throws even if reached reflectively.
     */
    private ServiceValidators()
    {
        throw new IllegalStateException("Cannot initialize instance of static class");
    }

    /**
     * Max valid instance ID.
     */
    public static final int MAX_INSTANCE_ID = 99;

    /**
     * Minimum length of a service base name.
     */
    public static final int MIN_SERVICE_BASE_NAME_LENGTH = 3;

    /**
     * Max length of a service base name.
     */
    public static final int MAX_SERVICE_BASE_NAME_LENGTH = 20;
    
    /**
     * Max length of a version string in a service directory name accepted by
     * {@link #validateVersionString(java.lang.String)}.
     */
    public static final int MAX_SERVICE_VERSION_LENGTH = 50;

    /**
     * Validates instance ID.
     *
     * @param instanceId instance ID to validate.
     * @throws IllegalArgumentException if argument is invalid - it's negative or larger
     * than {@link #MAX_INSTANCE_ID}.
     */
    public static void validateInstanceId(int instanceId)
    {
        // The bounds are checked separately so the message names the bound that failed. The valid
        // range is 0..99 inclusive.
        Preconditions.checkArgument(instanceId >= 0,
                "Instance ID cannot be negative. Actual is %s.", instanceId);
        Preconditions.checkArgument(instanceId <= MAX_INSTANCE_ID,
                "Instance ID cannot be larger than %s. Actual is %s.", MAX_INSTANCE_ID, instanceId);
    }

    /**
     * Validates basic service name, for example "bfs". It should only contain lower case
     * latin letters, numbers and '-', and should be between
     * {@link #MIN_SERVICE_BASE_NAME_LENGTH} and {@link #MAX_SERVICE_BASE_NAME_LENGTH}
     * characters long.
     *
     * @param baseServiceName base service name to validate.
     * @throws IllegalArgumentException if basic service name is null, empty, contains
     * illegal characters, or is too short or too long.
     * @see #MIN_SERVICE_BASE_NAME_LENGTH
     */
    public static void validateBaseServiceName(String baseServiceName)
    {
        // Service base names and package names share the same rules.
        validateEntityName(baseServiceName);
    }

    /**
     * Validates service package name.
     *
     * @param name package name to validate.
     * @throws IllegalArgumentException if the name is null, empty, contains illegal
     * characters, or is too short or too long.
     * @see #MIN_SERVICE_BASE_NAME_LENGTH
     */
    public static void validatePackageName(String name)
    {
        validateEntityName(name);
    }

    /**
     * Validates service or package name. Name should only contain lower case
     * latin letters, numbers and '-', and should be between
     * {@link #MIN_SERVICE_BASE_NAME_LENGTH} and {@link #MAX_SERVICE_BASE_NAME_LENGTH}
     * characters long.
     *
     * @param baseServiceName name to validate.
     * @throws IllegalArgumentException if name is null, empty, contains illegal
     * characters, or is too short or too long.
     * @see #MIN_SERVICE_BASE_NAME_LENGTH
     */
    private static void validateEntityName(String baseServiceName)
    {
        // Null and empty are rejected first so that the length calls below cannot throw
        // NullPointerException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(baseServiceName),
                "Name cannot be null or empty.");

        // Valid lengths run from 3 to 20 inclusive. For example, "ab" fails and "abc" passes.
        Preconditions.checkArgument(baseServiceName.length() >= MIN_SERVICE_BASE_NAME_LENGTH,
                "Name cannot be shorter than %s characters. Actual name is '%s'.",
                MIN_SERVICE_BASE_NAME_LENGTH, baseServiceName);
        Preconditions.checkArgument(baseServiceName.length() <= MAX_SERVICE_BASE_NAME_LENGTH,
                "Name cannot be longer than %s characters. Actual name is '%s'.",
                MAX_SERVICE_BASE_NAME_LENGTH, baseServiceName);

        // Each char is checked on its own, so '-' is allowed anywhere, and "---" passes. Upper
        // case letters, '_', '.' and non-Latin letters are rejected. Keeping '_' out is what lets
        // ServiceInstance use it as the separator.
        for (int i = 0; i < baseServiceName.length(); ++i)
        {
            char c = baseServiceName.charAt(i);

            // For example, "my-svc2" passes, while "My_svc" fails at 'M'.
            if (((c < 'a' || c > 'z')
                    && (c < '0' || c > '9')
                    && c != '-'))
            {
                throw new IllegalArgumentException(String.format(
                        Locale.ENGLISH,
                        "Illegal character '%s' in name '%s'. Only digits and lower case latin letters and '-' are allowed.",
                        c, baseServiceName));
            }
        }
    }

    /**
     * Validates version string. The string should only contain lower case
     * latin letters, numbers, '.', '_', and '-'.
     *
     * @param version version to validate.
     * @throws IllegalArgumentException if the version is null, empty or invalid.
     * @see #MAX_SERVICE_VERSION_LENGTH
     */
    public static void validateVersionString(String version)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(version),
            "Version cannot be null or empty.");
        
        // The unsubstituted version template placeholder is accepted as is
        if ("<%= version %>".equals(version))
        {
            // The placeholder returns early, before the length and character checks. Its '<', '%',
            // '=' and spaces would otherwise be rejected.
            return;
        }

        // There is no minimum beyond non-empty, so "1" is valid. The maximum is 50 chars.
        Preconditions.checkArgument(version.length() <= MAX_SERVICE_VERSION_LENGTH,
            "Version cannot be longer than %s characters. Actual version is '%s'.",
            MAX_SERVICE_VERSION_LENGTH, version);
        
        for (int i = 0; i < version.length(); ++i)
        {
            char c = version.charAt(i);
            
            // Versions also allow '_' and '.', unlike names. For example, "1.2.0_rc-1" passes, but
            // upper case still fails.
            if ((c < 'a' || c > 'z')
                    && (c < '0' || c > '9')
                    && c != '-'
                    && c != '_'
                    && c != '.')
            {
                throw new IllegalArgumentException(String.format(
                        Locale.ENGLISH,
                        "Illegal character '%s' in version string '%s'. Only digits and lower case latin letters and '-' and '.' and '_' are allowed.",
                        c, version));
            }
        }
    }
}
