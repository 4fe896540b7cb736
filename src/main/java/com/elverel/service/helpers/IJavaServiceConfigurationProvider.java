/*
 * Contributes class path, JVM option and library path entries to service launch configurations.
 */
package com.elverel.service.helpers;

import java.util.Collection;

public interface IJavaServiceConfigurationProvider {

   Collection<String> getClassPath();

   Collection<String> getJvmOptions();

   Collection<String> getLibraryPath();
}
